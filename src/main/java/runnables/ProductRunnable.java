package runnables;

import app.billing.BillingActivity;
import app.billing.DownloadTask;
import app.catalog.Product;

/**
 * Runs on the UI thread after a product changed state (purchased, restored, downloaded): the
 * screen refreshes itself, and a product that may now be downloaded but is not yet goes on to the
 * download (size check, then the confirm dialog).
 */
public final class ProductRunnable implements Runnable {
	public final BillingActivity billingActivity;
	public final Product product;
	public final int kind;

	public ProductRunnable(BillingActivity billingActivity, Product product, int kind) {
		this.billingActivity = billingActivity;
		this.product = product;
		this.kind = kind;
	}

	@Override
	public void run() {
		// The screen refreshes even while the activity is finishing; only the download is skipped
		// then.
		billingActivity.onLoaded();
		if (billingActivity.isFinishing())
			return;
		// One download at a time: a running one keeps the activity's slot.
		if ((product.purchased || product.isPaid()) && !product.downloaded
				&& billingActivity.downloadTask == null) {
			// A product already downloaded is never queued again from here.
			new DownloadTask(billingActivity).execute(product);
		}
	}
}
