/*
 * Dialog button listener that cancels its DownloadTask, interrupting it, when clicked.
 */
package app.billing;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.task.cancel(true);
	}

	public CancelClickListener(final DownloadTask task) {
		this.task = task;
	}

	public final DownloadTask task;

}
