package tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.UserSession;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

import app.login.RegistrationWebFragment;
import common.MessageDialog;

/**
 * Runs on the UI thread when an operation behind a progress dialog has finished; kind picks what
 * owner is and what follows the dismissal.
 */
public final class DismissDialogTask implements Runnable {
	public final Object owner;
	public final ProgressDialog dialog;
	public final int kind;

	public DismissDialogTask(Object owner, ProgressDialog dialog, int kind) {
		this.owner = owner;
		this.dialog = dialog;
		this.kind = kind;
	}

	@Override
	public void run() {
		// Every kind, known or not, takes this path, so owner must then be a
		// RegistrationWebViewClient or the cast throws.
		switch (kind) {
			case 2:
			default:
				// End of the login that follows a Facebook sign-up on the registration page: the
				// login flow closes with RESULT_OK only when the user is now logged in.
				final LoginFlowActivity activity = ((RegistrationWebFragment.RegistrationWebViewClient) owner).getFragment().activity;
				// The dialog is dismissed before the finishing check, so it closes even when no
				// message follows.
				dialog.dismiss();
				// No message is shown on an activity that is already finishing.
				if (activity.isFinishing()) return;
				MessageDialog messageDialog;
				if (UserSession.loggedIn) {
					// The result is set before the message, so it is in place when dismissing the
					// message finishes the activity.
					activity.setResult(Activity.RESULT_OK);
					messageDialog = new MessageDialog(activity, activity.getString(R.string.login_ok));
					messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface d) {
							activity.finish();
						}
					});
				} else {
					// On failure the activity stays open.
					messageDialog = new MessageDialog(activity, activity.getString(R.string.login_generic_fail));
				}
				messageDialog.show();
		}
	}
}
