package app.login;

import android.view.KeyEvent;
import android.view.View;

/**
 * Listener for enter key during password reset.
 */
public final class ForgotPasswordKeyListener implements View.OnKeyListener {
	public final ForgotPasswordFragment owner;

	/**
	 * Parameterized constructor.
	 *
	 * @param owner
	 * 		Fragment to request action on.
	 */
	public ForgotPasswordKeyListener(ForgotPasswordFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		boolean retVal = false;
		// Only the key-down event counts, so one Enter press submits once rather than again on key
		// up. Null events are ignored.
		if ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				owner.submitReset();
				retVal = true;
			}
		}
		// True consumes Enter; other keys pass through to the field.
		return retVal;
	}
}
