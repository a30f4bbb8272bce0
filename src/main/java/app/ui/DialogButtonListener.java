/*
 * Routes a dialog button press by kind: kind 0 cancels a GPX import task with cancel(true), kind 1
 * calls onYes on the listener of a delete-confirm dialog fragment, and any other kind cancels a
 * restore-all task with cancel(true).
 */
package app.ui;

import android.content.DialogInterface;

import app.restore.RestoreAllTask;

import com.evmerex.tabaccomapp.GPXImportActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogButtonListener(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // The target is cast by kind alone, so pairing a kind with an object of another type
        // throws ClassCastException when the button is pressed.
        switch (this.kind) {
            case 0: {
                ((GPXImportActivity.GpxImportTask) this.target).cancel(true);
                return;
            }
            case 1: {
                ((DeleteConfirmDialogFragment) this.target).listener.onYes();
                return;
            }
            default: {
                ((RestoreAllTask) this.target).cancel(true);
            }
        }
    }
}
