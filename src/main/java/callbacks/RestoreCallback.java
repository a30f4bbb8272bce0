package callbacks;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.restore.RestoreActivity;

import app.restore.RestoreOperationRunnable;

/**
 * Receives the purchases info for "Restore" and runs its outcome on the UI thread: on OK the
 * restore of the listed products starts, otherwise the error is shown.
 */
public final class RestoreCallback implements TabaccoCommunityOperation.OperationCallback {
	public final RestoreActivity activity;

	public RestoreCallback(RestoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(TabaccoCommunityOperation.CommunityResultCode result, Object payload) {
		// Result and payload go to the UI thread unchecked; all handling happens in the runnable.
		activity.runOnUiThread(new RestoreOperationRunnable(activity, result, payload));
	}
}
