package app.login;

import android.app.ProgressDialog;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.community.UserSession;

import tasks.DismissDialogTask;

/**
 * Callback for password reset and Facebook signup login results.
 */
public final class ResetPasswordCallback implements TabaccoCommunityOperation.OperationCallback, UserSession.LoginCallback {
	/**
	 * The owner type depends on the callback used. Login results need a RegistrationWebViewClient
	 * and operation results a ForgotPasswordFragment; a mismatch throws ClassCastException.
	 */
	public final Object owner;
	public final ProgressDialog dialog;

	/**
	 * Parameterized constructor.
	 *
	 * @param owner
	 * 		Fragment or web view client to request action on.
	 * @param dialog
	 * 		Progress dialog to dismiss.
	 */
	public ResetPasswordCallback(Object owner, ProgressDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onResult(TabaccoCommunityOperation.CommunityResultCode result) {
		RegistrationWebFragment.RegistrationWebViewClient client = (RegistrationWebFragment.RegistrationWebViewClient) owner;
		// The dialog is dismissed on the UI thread, since the login result may arrive on another
		// thread.
		client.getFragment().requireActivity().runOnUiThread(new DismissDialogTask(client, dialog, 2));
	}

	@Override
	public void onResult(TabaccoCommunityOperation.CommunityResultCode result, Object params) {
		((ForgotPasswordFragment)owner).requireActivity().runOnUiThread(new ResetResultRunnable((ForgotPasswordFragment)owner, dialog, result));
	}
}
