package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.evmerex.tabaccomapp.R;

import java.io.File;

/**
 * Network and storage checks shared by the screens and the background tasks.
 */
public class ConnectivityChecker {
    /** Application context, set once at start-up by {@link #register(Context)}. */
    public static Context context;

    public static void register(Context ctx) {
        // Keeping only the application context means the static field does not hold on to a
        // screen.
        context = ctx.getApplicationContext();
    }

    private static NetworkInfo activeNetwork(Context ctx) {
        ConnectivityManager manager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager, the device counts as offline.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** True when a network is connected. */
    public static boolean isOnline(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifi(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Like {@link #isOnline(Context)}, but tells the user when there is no connection. */
    public static boolean checkConnection(Context ctx) {
        if (isOnline(ctx)) {
            return true;
        }
        // The dialog is shown with ctx, so ctx has to be a screen's context rather than the
        // application context.
        new MessageDialog(ctx, R.string.error_connection).show();
        return false;
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the volume that holds the downloaded maps has at least the given free space. */
    public static boolean hasEnoughSpace(long bytes) {
        // Needs register to have run first, because context is null before that. A null directory
        // (storage not available) counts as too little space.
        File dir = context.getExternalFilesDir(null);
        return dir != null && dir.getUsableSpace() >= bytes;
    }
}
