/*
 * Dialog button handler that cancels its RestoreDownloadTask with cancel(true), ignoring the
 * button id, so every button wired to it aborts the download.
 */
package app.restore;

import android.content.DialogInterface;

public final class CancelTaskListener implements DialogInterface.OnClickListener {

	public final RestoreDownloadTask task;
	
	public CancelTaskListener(RestoreDownloadTask task) {
		this.task = task;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
    	// CANCELLA I VARI TASK
        task.cancel(true);
	}

}
