/*
 * Receives the result of a file pick for the GPX import screen and starts a new GpxImportTask on
 * the single returned Uri.
 */
package app.ui;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.evmerex.tabaccomapp.GPXImportActivity;

// Imports the picked GPX file, or closes the activity when nothing was picked
public final class GpxImportResultCallback implements ActivityResultCallback {
    private final GPXImportActivity activity;

    public GpxImportResultCallback(GPXImportActivity activity) { this.activity = activity; }

    @Override public final void onActivityResult(Object result) {
        // The result arrives as a plain Object, so this cast assumes the launcher delivers a Uri
        // or null.
        Uri uri = (Uri) result;
        if (uri == null) {
            activity.finish();
        } else {
            new GPXImportActivity.GpxImportTask(activity).execute(new Uri[]{uri});
        }
    }
}
