// Stand-in for the crash-reporting service (Firebase Crashlytics), which is not served here.
// It keeps the facade the app calls and writes every report to Logcat with android.util.Log.
package reporting;

import android.util.Log;

/**
 * Crash reporter facade: one instance for the whole process.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    private static ErrorReporter instance;

    private boolean collectionEnabled = true;
    private String userId;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    /** Records a non-fatal exception. */
    public void report(Throwable throwable) {
        if (collectionEnabled) {
            Log.e(TAG, "non-fatal" + (userId != null ? " (user " + userId + ")" : ""), throwable);
        }
    }

    /** Adds a line to the log that goes with the next report. */
    public void log(String message) {
        if (collectionEnabled) {
            Log.i(TAG, message);
        }
    }

    public void setCustomKey(String key, int value) {
        if (collectionEnabled) {
            Log.i(TAG, key + " = " + value);
        }
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public void setCollectionEnabled(boolean enabled) {
        this.collectionEnabled = enabled;
    }
}
