/*
 * Dialog button handler that cancels its RestoreTask with cancel(true) whichever button id
 * arrives, so every button wired to it aborts the task.
 */
package app.restore;

import android.content.DialogInterface;

public final class CancelDownloadListener implements DialogInterface.OnClickListener {

	public final RestoreTask task;
	
	public CancelDownloadListener(RestoreTask task) {
		this.task = task;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		// CANCELLA IL TASK
		task.cancel(true);
	}

}
