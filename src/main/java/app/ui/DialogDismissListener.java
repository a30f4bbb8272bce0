/*
 * When a dialog is dismissed, finishes the activity held in the target's activity field, so
 * closing the dialog also closes the screen behind it.
 */
package app.ui;

import android.content.DialogInterface;

import app.login.LoginFragment;

import com.evmerex.tabaccomapp.GPXImportActivity;

/**
 * Kind 0 finishes the import activity; any other kind treats target as the LoginFragment.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DialogDismissListener(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        // The cast follows the kind alone; a target of the other type throws ClassCastException
        // when the dialog is dismissed, not when the listener is built.
        switch (this.kind) {
            case 0: {
                ((GPXImportActivity.GpxImportTask) this.target).activity.finish();
                return;
            }
            default: {
                ((LoginFragment) this.target).activity.finish();
            }
        }
    }
}
