/*
 * Reacts to the result code of a community operation. On OK it treats the payload as the list of
 * slot codes and starts a RestoreAllTask with them. On any other code it shows an error dialog
 * with the result code name appended to the restore error text.
 */
package app.restore;

import common.MessageDialog;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.restore.RestoreActivity;

import java.util.List;

public final class RestoreOperationRunnable implements Runnable {

	public final RestoreActivity activity;
	public final TabaccoCommunityOperation.CommunityResultCode operationResult;
	public final Object payload;

	public RestoreOperationRunnable(RestoreActivity activity, TabaccoCommunityOperation.CommunityResultCode operationResult, Object payload) {
		this.activity = activity;
		this.operationResult = operationResult;
		this.payload = payload;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void run() {
		// On OK the payload must be a List; the cast checks only that, not that its elements are
		// Strings.
		if (operationResult == TabaccoCommunityOperation.CommunityResultCode.OK) {
			// AVVIO IL RESTAURO CON GLI SLOT RICEVUTI
			new RestoreAllTask(activity.restoreActivity, activity.badgeSource).execute((List<String>) payload);
		} else {
			new MessageDialog(activity.restoreActivity,
					"(" + activity.getString(R.string.error_restore) + operationResult.name() + ")").show();
		}
	}
}
