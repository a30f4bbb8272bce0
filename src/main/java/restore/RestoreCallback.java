package restore;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.restore.RestoreActivity;

import java.util.List;

import app.restore.RestoreTask;
import common.MessageDialog;

/**
 * Receives the purchases info for "Recreate" and, on the UI thread, starts a RestoreTask with the
 * purchased product codes; any other result is shown as an error.
 */
public final class RestoreCallback implements TabaccoCommunityOperation.OperationCallback {
	public final RestoreActivity activity;

	public RestoreCallback(RestoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(final TabaccoCommunityOperation.CommunityResultCode result, final Object payload) {
		// The task and the dialog are only created on the UI thread, whatever thread delivers the
		// result.
		activity.runOnUiThread(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				if (result == TabaccoCommunityOperation.CommunityResultCode.OK) {
					// On OK, payload must be a List<String> of product codes; the cast is not
					// checked here.
					new RestoreTask(activity, activity.badgeSource).execute((List<String>) payload);
				} else {
					// The result name follows the error text directly, inside the parentheses.
					new MessageDialog(activity,
							"(" + activity.getString(R.string.error_restore) + result.name() + ")").show();
				}
			}
		});
	}
}
