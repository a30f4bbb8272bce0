package callbacks;

import android.content.Context;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.community.UserSession;

/**
 * Receives the result of the community login operation and hands it to UserSession, which stores
 * the user data and notifies the login callback.
 */
public final class LoginOperationCallback implements TabaccoCommunityOperation.OperationCallback {
	public final Context context;
	public final UserSession.LoginCallback callback;

	public LoginOperationCallback(Context context, UserSession.LoginCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onResult(TabaccoCommunityOperation.CommunityResultCode result, Object payload) {
		// Runs on whatever thread delivers the result; no switch to the UI thread is made here.
		UserSession.onLoginFinished(context, callback, result, payload);
	}
}
