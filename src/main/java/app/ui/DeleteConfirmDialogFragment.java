/*
 * Shows a yes/no dialog asking whether to delete and reports the answer to the host activity.
 * onAttach captures the host as a YesNoDialogListener before onCreateDialog builds the dialog, so
 * the button listeners can reach it through the listener field.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evmerex.tabaccomapp.R;

public class DeleteConfirmDialogFragment extends DialogFragment {
    public YesNoDialogListener listener;

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement YesNoDialogListener; otherwise attaching fails with a
        // ClassCastException naming that context.
        try {
            this.listener = (YesNoDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement YesNoDialogListener");
        }
    }

    @Override // androidx.fragment.app.DialogFragment
    public Dialog onCreateDialog(Bundle bundle) {
        FragmentActivity requireActivity = requireActivity();
        // The builder resolves the dialog theme, so the texts below take the themed styling.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity);
        builder.setTitle(requireActivity().getString(R.string.delete) + "?");
        DialogButtonListener positiveListener = new DialogButtonListener(this, 1);
        builder.setPositiveButton(android.R.string.yes, positiveListener);
        DeleteConfirmListener negativeListener = new DeleteConfirmListener(this);
        builder.setNegativeButton(android.R.string.no, negativeListener);
        AlertDialog dialog = builder.create();
        // Back presses and outside touches dismiss the dialog; those dismissals run neither button
        // listener, so the host gets no onNo call for them.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
