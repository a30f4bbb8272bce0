package app.login;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

import okhttp3.Call;
import androidx.core.util.Pair;

/**
 * Activity-scoped login state that outlives the fragment: the last result, the in-progress flag
 * and the handle used to cancel.
 */
public class LoginViewModel extends AndroidViewModel {
	//Mutable live data to observe operation result.
	public final MutableLiveData<Pair<TabaccoCommunityOperation.CommunityResultCode, String>> result = new MutableLiveData<>();
	//Flag for login in progress.
	public boolean inProgress = false;
	//Current operation handle.
	public TabaccoCommunityOperation operation;

	/**
	 * Default constructor.
	 *
	 * @param application
	 * 		Application needed by super class.
	 */
	public LoginViewModel(Application application) {
		super(application);
	}

	@Override
	public void onCleared() {
		// The request is cancelled when the owning activity is finished for good.
		cancelOperation();
	}

	/**
	 * Cancelling the running request, if not yet cancelled.
	 */
	public void cancelOperation() {
		// Reading the field once keeps the null check and use on the same object.
		TabaccoCommunityOperation operation = this.operation;
		if (operation != null) {
			Call handle = operation.call;
			// Nothing happens without an operation or call handle, and an already cancelled call
			// is skipped.
			if ((handle != null) && !handle.isCanceled()) handle.cancel();
		}
	}
}
