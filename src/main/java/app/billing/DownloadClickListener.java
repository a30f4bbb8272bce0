/*
 * Confirm-button listener for the download dialog that DownloadTask shows. It checks connectivity,
 * then starts an ImportTask for the product on the thread pool.
 */
package app.billing;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.evmerex.tabaccomapp.R;

import app.catalog.Product;
import common.ConnectivityChecker;
import common.MessageDialog;

public final class DownloadClickListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final DownloadTask task = this.task;
		final Product product = this.product;

		if (!ConnectivityChecker.checkConnection(task.activity)) {
			return;
		}

		// The activity's downloadTask field acts as a single-download lock, so a click while a
		// task is registered only shows a message.
		if (task.activity.downloadTask != null) {
			new MessageDialog(task.activity, R.string.already_downloading).show();
		} else {
			new ImportTask(task.activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Product[] {product});
		}
	}

	public DownloadClickListener(final DownloadTask task, final Product product) {
		this.task = task;
		this.product = product;
	}

	public final DownloadTask task;

	public final Product product;

}
