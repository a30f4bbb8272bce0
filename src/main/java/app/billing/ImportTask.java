package app.billing;

import android.content.DialogInterface;

import com.evmerex.tabaccomapp.R;

import app.catalog.Product;
import app.catalog.ProductsLoader;
import app.restore.ProgressAwareTask;
import app.ui.ProductDownloadDialog;
import common.MessageDialog;

/**
 * Downloads and unpacks one product after the user confirmed it, showing byte progress in a
 * dialog. Only one download per activity runs at a time, tracked through activity.downloadTask.
 * The result is 0 on success, otherwise the failure step of Product.download.
 */
public class ImportTask extends ProgressAwareTask<Product, Integer, Integer> {

	public final BillingActivity activity;

	public final ProductDownloadDialog dialog;

	public Product product;

	/** Bytes handled so far; reportProgress receives deltas. */
	public int downloadedSize;

	/**
	 * Built on the UI thread; the dialog's cancel button interrupts the running download.
	 */
	public ImportTask(final BillingActivity activity) {
		this.activity = activity;
		this.dialog = new ProductDownloadDialog(activity, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				cancel(true);
			}
		});
	}

	@Override
	public void onPreExecute() {
		// Set even when cancelling at once, so that onCancelled always has a reference to clear.
		activity.downloadTask = this;
		if (activity.isFinishing()) {
			cancel(true);
		} else {
			dialog.show();
		}
	}

	@Override
	public Integer doInBackground(final Product... products) {
		product = products[0];
		downloadedSize = 0;
		return product.download(this, activity.getExternalFilesDir(null), activity.getApplicationContext());
	}

	@Override
	public void reportProgress(final int progress) {
		// Turns the deltas into a running total, which onProgressUpdate shows against the
		// product's total size.
		downloadedSize += progress;
		publishProgress(downloadedSize);
	}

	@Override
	public void onProgressUpdate(final Integer... values) {
		dialog.updateProgress(values[0], product.totalSize);
	}

	@Override
	public void onCancelled(final Integer result) {
		activity.downloadTask = null;
		// No dialog is dismissed once the activity is finishing.
		if (!activity.isFinishing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onPostExecute(final Integer result) {
		activity.downloadTask = null;
		// Dismissed before refreshItem, which may finish the activity.
		if (!activity.isFinishing()) {
			dialog.dismiss();
		}
		if (result == 0) {
			// A downloaded product no longer waits for an update.
			ProductsLoader catalog = activity.productCatalog;
			// remove is true only when the product was listed, so listeners hear of it only when
			// the list really changed.
			if (catalog.products.updatable != null && catalog.products.updatable.remove(product)
					&& catalog.listener != null) {
				catalog.listener.onLoaded();
			}
			activity.refreshItem(product);
		} else if (!activity.isFinishing()) {
			// The dialog shows the failure step returned by download.
			new MessageDialog(activity, R.string.product_download_error, result).show();
		}
	}
}
