/*
 * Shows the outcome of a password reset once the reset callback posts it to the UI thread. While
 * the activity is still running, it closes the spinner and picks a message for the result code.
 * Only OK attaches DismissToLoginHomeListener, so only after a successful reset does dismissing
 * the message switch back to the login home fragment.
 */
package app.login;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

import common.MessageDialog;

/**
 * Runnable to process password reset result.
 */
public final class ResetResultRunnable implements Runnable {
    public final ForgotPasswordFragment owner;
    public final ProgressDialog dialog;
    public final TabaccoCommunityOperation.CommunityResultCode result;

    /**
     * Parameterized constructor.
     *
     * @param owner
     * 		Fragment to request action on.
     * @param dialog
     * 		Progress dialog to dismiss.
     * @param result
     * 		Result code of the operation.
     */
    public ResetResultRunnable(ForgotPasswordFragment owner, ProgressDialog dialog, TabaccoCommunityOperation.CommunityResultCode result) {
        this.owner = owner;
        this.dialog = dialog;
        this.result = result;
    }

    @Override
    public void run() {
        //Dismissing progress dialog and showing operation outcome.
        if (!owner.activity.isFinishing()) {
            dialog.dismiss();
            String dialogText;
            switch (result) {
                case OK:
                    dialogText = owner.requireActivity().getString(R.string.password_sent);
                    break;
                case MAIL_DOESNT_EXIST:
                    dialogText = owner.requireActivity().getString(R.string.unregistered_mail);
                    break;
                case CANT_SEND_EMAIL:
                    dialogText = owner.requireActivity().getString(R.string.cant_send_password);
                    break;
                default:
                    // Any other code, for example COMMUNICATION_ERROR, is shown as "Error code "
                    // followed by its enum name.
                    dialogText = "Error code " + result.name();
            }
            Dialog messageDialog = new MessageDialog(owner.activity, dialogText);
            // Checked again after the switch so that only the success message returns to the login
            // home fragment.
            if (TabaccoCommunityOperation.CommunityResultCode.OK == result) messageDialog.setOnDismissListener(new DismissToLoginHomeListener(owner));
            messageDialog.show();
        }
    }
}
