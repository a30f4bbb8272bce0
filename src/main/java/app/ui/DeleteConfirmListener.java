/*
 * Forwards the No button of the delete confirmation to the host listener that the fragment
 * captured in onAttach, whichever button index is passed.
 */
package app.ui;

import android.content.DialogInterface;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final DeleteConfirmDialogFragment fragment;

    public DeleteConfirmListener(DeleteConfirmDialogFragment deleteConfirmDialogFragment) {
        this.fragment = deleteConfirmDialogFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.fragment.listener.onNo();
    }
}
