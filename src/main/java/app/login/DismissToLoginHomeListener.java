package app.login;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

/**
 * Listener showing the login home fragment again when the password reset dialog closes.
 */
public final class DismissToLoginHomeListener implements DialogInterface.OnDismissListener {
	public final ForgotPasswordFragment owner;

	/**
	 * Parameterized constructor.
	 *
	 * @param owner
	 * 		Fragment to request action on.
	 */
	public DismissToLoginHomeListener(ForgotPasswordFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		LoginFlowActivity activity = owner.activity;
		// Kept in step with the fragment actually shown.
		activity.currentFragment = new LoginHomeFragment();
		FragmentManager fragmentManager = activity.fragmentManager;
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Replaced without addToBackStack, so Back does not return to the password reset screen.
		transaction.replace(R.id.frameLayoutLoginContainer, activity.currentFragment);
		transaction.commit();
	}
}
