/*
 * Keeps the product and the purchase from the request to save the purchase until the server
 * answers, then hands them with the result code to PurchaseVerificationTask.
 */
package callbacks;

import com.android.billingclient.api.Purchase;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

import app.billing.BillingActivity;
import app.billing.PurchaseVerificationTask;
import app.catalog.Product;

/**
 * Receives the community server's answer to saving a purchase (operation 5) and acts on it on the
 * UI thread.
 */
public final class PurchaseVerificationCallback implements TabaccoCommunityOperation.OperationCallback {
	public final BillingActivity billingActivity;
	public final Product product;
	public final Purchase purchase;

	public PurchaseVerificationCallback(BillingActivity billingActivity, Product product, Purchase purchase) {
		this.billingActivity = billingActivity;
		this.product = product;
		this.purchase = purchase;
	}

	@Override
	public void onResult(TabaccoCommunityOperation.CommunityResultCode result, Object responseJSON) {
		// The answer may arrive off the UI thread, so the task is posted to it; the task gets only
		// the result code, not responseJSON.
		billingActivity.runOnUiThread(new PurchaseVerificationTask(billingActivity, result, product, purchase));
	}
}
