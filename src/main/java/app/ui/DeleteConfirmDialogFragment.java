package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evmerex.tabaccomapp.R;

/**
 * Yes/No delete confirmation; the hosting activity must implement YesNoDialogListener.
 */
public class DeleteConfirmDialogFragment extends DialogFragment {
    public YesNoDialogListener listener;

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.listener = (YesNoDialogListener) context;
        } catch (ClassCastException e) {
            // Rethrown with a clearer message naming the host that lacks the interface.
            throw new ClassCastException(context.toString() + " must implement YesNoDialogListener");
        }
    }

    @Override // androidx.fragment.app.DialogFragment
    public Dialog onCreateDialog(Bundle bundle) {
        FragmentActivity requireActivity = requireActivity();
        int theme = AlertDialog.resolveDialogTheme(requireActivity, 0);
        // Resolves the dialog theme so the texts below take the themed styling.
        Context context = new ContextThemeWrapper(requireActivity, AlertDialog.resolveDialogTheme(requireActivity, theme));
        AlertController.AlertParams params = new AlertController.AlertParams(context);
        params.mTitle = requireActivity().getString(R.string.delete) + "?";
        DialogButtonListener positiveListener = new DialogButtonListener(this, 1);
        params.mPositiveButtonText = context.getText(android.R.string.yes);
        params.mPositiveButtonListener = positiveListener;
        DeleteConfirmListener negativeListener = new DeleteConfirmListener(this);
        params.mNegativeButtonText = context.getText(android.R.string.no);
        params.mNegativeButtonListener = negativeListener;
        AlertDialog dialog = new AlertDialog(context, theme);
        // The params must be applied before the dialog is shown, otherwise title and buttons are
        // missing.
        params.apply(dialog.mAlert);
        dialog.setCancelable(true);
        // Tapping outside or pressing back closes the dialog without calling onYes or onNo.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        DialogInterface.OnKeyListener onKeyListener = params.mOnKeyListener;
        if (onKeyListener != null) {
            dialog.setOnKeyListener(onKeyListener);
        }
        return dialog;
    }
}
