package tracking;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evmerex.tabaccomapp.MapViewActivity;
import com.evmerex.tabaccomapp.R;

/**
 * Shows a notification to the user to inform that the app is currently recording track
 * data at background.
 */
public class RecordingNotification extends compat.NotificationHelper.Builder {
    public final String locationText;

    /**
     * Creates the notification with icon, title, text and content intent.
     */
    public RecordingNotification(Context context) {
        // Notification is posted on this channel id.
        super(context, "channel_01");
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        Intent piTrack = new Intent(context, MapViewActivity.class)
                .setAction("android.intent.action.MAIN")
                .addCategory("android.intent.category.LAUNCHER");

        locationText = context.getString(R.string.recording_notif_text_lat_lon);

        PendingIntent pendingIntent;
        // From M on the intent is immutable. Both branches wrap an empty Intent, so piTrack is
        // never used for the tap.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(),
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        }

        // scale the large icon down to the compat maximum size on older versions
        if (icon != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O_MR1) {
            Resources res = this.context.getResources();
            int maxWidth = res.getDimensionPixelSize(com.facebook.R.dimen.compat_notification_large_icon_max_width);
            int maxHeight = res.getDimensionPixelSize(com.facebook.R.dimen.compat_notification_large_icon_max_height);
            if (icon.getWidth() > maxWidth || icon.getHeight() > maxHeight) {
                // max(1, ...) keeps the division from using a zero width or height.
                double scale = Math.min((double) maxWidth / (double) Math.max(1, icon.getWidth()), (double) maxHeight / (double) Math.max(1, icon.getHeight()));
                icon = Bitmap.createScaledBitmap(icon, (int) Math.ceil(scale * icon.getWidth()), (int) Math.ceil(scale * icon.getHeight()), true);
            }
        }
        largeIcon = icon;
        notification.icon = R.drawable.ic_stat_track;
        setContentTitle(context.getString(R.string.app_name));
        setContentText(context.getString(R.string.recording_notif_text));
        contentIntent = pendingIntent;
        priority = Notification.PRIORITY_LOW;
        // Reposting the notification while recording does not alert again.
        setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
    }
}
