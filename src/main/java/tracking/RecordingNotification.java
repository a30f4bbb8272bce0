package tracking;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evmerex.tabaccomapp.MapViewActivity;
import com.evmerex.tabaccomapp.R;

/**
 * Shows a notification to the user to inform that the app is currently recording track
 * data at background.
 */
public class RecordingNotification extends androidx.core.app.NotificationCompat.Builder {
    public final String locationText;

    /**
     * Creates the notification with icon, title, text and content intent.
     */
    public RecordingNotification(Context context) {
        // Notification is posted on this channel id.
        super(context, "channel_01");
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        Intent piTrack = new Intent(context, MapViewActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);

        locationText = context.getString(R.string.recording_notif_text_lat_lon);

        PendingIntent pendingIntent;
        // From M on the intent is immutable. A tap opens the map screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0, piTrack,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, piTrack, 0);
        }

        // setLargeIcon scales the icon down to the compat maximum size on older versions
        setLargeIcon(icon);
        setSmallIcon(R.drawable.ic_stat_track);
        setContentTitle(context.getString(R.string.app_name));
        setContentText(context.getString(R.string.recording_notif_text));
        setContentIntent(pendingIntent);
        setPriority(Notification.PRIORITY_LOW);
        // Reposting the notification while recording does not alert again.
        setOnlyAlertOnce(true);
    }

    /**
     * Replaces the text shown under the title, e.g. with the latest position.
     */
    public void updateText(String text) {
        setContentText(text);
    }
}
