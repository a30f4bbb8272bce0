package app.login;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.community.UserSession;

import androidx.core.util.Pair;

/**
 * Callback receiving the community login result.
 */
public final class LoginResultCallback implements UserSession.LoginCallback {
	public final LoginViewModel viewModel;
	/**
	 * This is null for classic login. It is passed to the observer to pick the analytics method
	 * and Facebook logout.
	 */
	public final String facebookId;

	/**
	 * Parameterized constructor.
	 *
	 * @param viewModel
	 * 		View model for login operation.
	 * @param facebookId
	 * 		Facebook Id to handle.
	 */
	public LoginResultCallback(LoginViewModel viewModel, String facebookId) {
		this.viewModel = viewModel;
		this.facebookId = facebookId;
	}

	@Override
	public void onResult(TabaccoCommunityOperation.CommunityResultCode resultCode) {
		//Storing result into view model.
		Pair<TabaccoCommunityOperation.CommunityResultCode, String> result = new Pair<>(resultCode, facebookId);
		// postValue may be called from any thread and delivers on the main thread. inProgress is
		// cleared right after, possibly before the observer runs.
		viewModel.result.postValue(result);
		viewModel.inProgress = false;
	}
}
