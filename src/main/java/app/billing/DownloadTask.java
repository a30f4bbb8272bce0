/*
 * Background task that gets a product ready for download. When the product has no known total
 * size, it queries the size of each tile archive on a worker thread and reports progress after
 * each one. Back on the UI thread it checks free space and either shows a message or offers a
 * confirmation dialog. While it runs it is registered as the activity's downloadTask, and the
 * cancel button of its progress dialog cancels it.
 */
package app.billing;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.evmerex.tabaccomapp.R;

import java.util.List;

import app.catalog.Product;
import app.catalog.TileArchive;
import app.restore.RestoreProgressDialog;
import app.ui.ProductDownloadConfirmDialog;
import common.ConnectivityChecker;
import common.MessageDialog;

public class DownloadTask extends AsyncTask<Product, Integer, Product> {

	@Override
	public Product doInBackground(final Product... products) {
		boolean cancelled;
		final Product product = products[0];
		// Sizes are queried only when totalSize is zero or negative; otherwise the product is
		// returned unchanged.
		if (product.totalSize <= 0) {
			int i;
			final List<TileArchive> archives = product.archives;
			final int archivesCount = archives.size();
			// The first update sends 0 together with the archive count, which lets
			// onProgressUpdate set the dialog's maximum.
			publishProgress(0, archivesCount);
			for (i = 0; i < archivesCount; ++i) {
				// Cancellation is checked before and after fetching each archive, so a cancel
				// stops the loop before the next size query.
				cancelled = this.isCancelled();
				if (cancelled) {
					return null;
				}

				final TileArchive archive = archives.get(i);
				cancelled = this.isCancelled();
				if (cancelled) {
					return null;
				}

				final long size = archive.querySize(activity.getApplicationContext());
				// A size of -1 aborts with null, which onPostExecute reports as a missing
				// connection.
				if (size == -1L) {
					return null;
				}

				publishProgress(i + 1, archivesCount);
			}
			// refreshSize runs only after every archive has been queried.
			product.refreshSize();
		}
		return product;
	}

	@Override
	public void onCancelled(final Product result) {
		this.activity.downloadTask = null;
		// The dialog is dismissed only while the activity is not finishing.
		if (!activity.isFinishing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onPostExecute(final Product result) {
		this.activity.downloadTask = null;
		if (!activity.isFinishing()) {
			progressDialog.dismiss();

			if (result == null) {
				new MessageDialog(this.activity, R.string.product_free_cant_be_downloaded_no_connection).show();
			} else {
				final boolean enoughMegaBytesFree = ConnectivityChecker.hasEnoughSpace(result.totalSize);

				if (!enoughMegaBytesFree) {
					// A product whose code does not start with "FR" and that is not paid gets the
					// purchased-but-no-space message; every other product gets the free-download
					// message.
					final boolean isFreeCode = result.code.startsWith("FR");
					if (!isFreeCode && !result.isPaid()) {
						new MessageDialog(this.activity, R.string.product_has_been_purchased_but_not_enough).show();
					} else {
						new MessageDialog(this.activity, R.string.product_free_cant_be_downloaded_not_enough).show();
					}
				} else {
					final ProductDownloadConfirmDialog downloadDialog = new ProductDownloadConfirmDialog(this.activity, result, new DownloadClickListener(
							this, result));
					downloadDialog.show();
				}
			}
		}
	}

	@Override
	public void onPreExecute() {
		// The task registers itself before the finishing check, so a task cancelled here is still
		// cleared in onCancelled.
		this.activity.downloadTask = this;
		if (this.activity.isFinishing()) {
			this.cancel(true);
		} else {
			progressDialog.show();
		}
	}

	@Override
	public void onProgressUpdate(final Integer... progresses) {
		final RestoreProgressDialog progressDialog = this.progressDialog;
		final int progress = progresses[0];
		// Only the first update switches the dialog to determinate. For 5 archives, (0,5) sets the
		// maximum to 5 and then (1,5) through (5,5) move the bar.
		if (progressDialog.isIndeterminate()) {
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(progresses[1]);
		}
		progressDialog.setProgress(progress);
	}

	public DownloadTask(final BillingActivity activity) {
		this.activity = activity;
		final DialogInterface.OnClickListener cancelClickListener = new CancelClickListener(this);
		this.progressDialog = new RestoreProgressDialog(activity, cancelClickListener);
	}

	public final BillingActivity activity;

	public final RestoreProgressDialog progressDialog;

}
