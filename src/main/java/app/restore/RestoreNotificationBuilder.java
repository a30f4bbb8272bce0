package app.restore;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.evmerex.tabaccomapp.R;

/**
 * Notification of a running restore download: starts with an indeterminate bar on the
 * RestoreDownloadTask channel; doneText holds the text shown once the download has completed.
 */
public class RestoreNotificationBuilder extends NotificationCompat.Builder {
	public static final String CHANNEL_ID = "RestoreDownloadProgressNotificationBuilder channel";
	public final CharSequence doneText;

	public RestoreNotificationBuilder(Context context) {
		// On Android 8 and later, notifications are posted only to a channel registered under this
		// id.
		super(context, CHANNEL_ID);
		doneText = context.getString(R.string.restore_notification_done);
		setSmallIcon(android.R.drawable.stat_sys_download);
		setContentTitle(context.getString(R.string.restore_notification_title));
		// Progress updates do not sound or vibrate again.
		setOnlyAlertOnce(true);
		// A max of zero with indeterminate set shows a running bar without a percentage.
		setProgress(0, 0, true);
	}
}
