/*
 * Cancels the given GPX import task, allowing its thread to be interrupted, when the dialog this
 * listener is set on is cancelled.
 */
package app.ui;

import android.content.DialogInterface;

import com.evmerex.tabaccomapp.GPXImportActivity;

public final class ImportCancelListener implements DialogInterface.OnCancelListener {
    private final GPXImportActivity.GpxImportTask task;

    public ImportCancelListener(final GPXImportActivity.GpxImportTask task) {
        this.task = task;
    }

    @Override public final void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
