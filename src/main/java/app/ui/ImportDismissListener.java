/*
 * Finishes the GPX import screen when a dialog is dismissed. It keeps the import task passed in
 * and, on dismiss, finishes the activity that task holds, as kind 0 of DialogDismissListener does
 * but without a kind switch.
 */
package app.ui;

import android.content.DialogInterface;

import com.evmerex.tabaccomapp.GPXImportActivity;

public final class ImportDismissListener implements DialogInterface.OnDismissListener {
    public final GPXImportActivity.GpxImportTask importTask;

    /**
     * @param importTask the import whose activity is finished on dismiss
     */
    public ImportDismissListener(final GPXImportActivity.GpxImportTask importTask) {
        super();
        this.importTask = importTask;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        importTask.activity.finish();
    }
}
