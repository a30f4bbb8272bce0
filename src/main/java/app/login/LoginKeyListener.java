package app.login;

import android.view.KeyEvent;
import android.view.View;

/**
 * Listener for enter key during login.
 */
public final class LoginKeyListener implements View.OnKeyListener {
	public final LoginFragment owner;

	/**
	 * Parameterized constructor.
	 *
	 * @param owner
	 * 		Fragment to request action on.
	 */
	public LoginKeyListener(LoginFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		boolean retVal = false;
		// Only the key-down event of Enter starts a classic login (null Facebook id); other keys
		// are not consumed.
		if ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				owner.login(null);
				retVal = true;
			}
		}
		return retVal;
	}
}
