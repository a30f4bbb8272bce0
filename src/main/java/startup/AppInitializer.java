package startup;

import android.content.Context;

import app.catalog.ProductPrefs;
import common.ConnectivityChecker;
import util.AppUtils;

/**
 * Process start-up: sets the static application contexts that the shared helpers read.
 */
public class AppInitializer {

    public static void initialize(Context app) {
        // The application context lives as long as the process, so the static fields can keep it.
        Context context = app.getApplicationContext();
        AppUtils.appContext = context;
        ConnectivityChecker.register(context);
        ProductPrefs.appContext = context;
    }
}
