package callbacks;

import android.content.Intent;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

import java.util.List;

import app.billing.BillingActivity;
import app.billing.StartPurchaseTask;
import app.catalog.Product;
import common.MessageDialog;

/**
 * Receives the maps the community server knows this user bought on Android (operation 4). A
 * product on that list is restored as purchased without paying again; any other product goes on
 * to the purchase. The answer is handled on the UI thread.
 */
public final class ProductDownloadCallback implements TabaccoCommunityOperation.OperationCallback {
	public final BillingActivity billingActivity;
	public final Product product;

	public ProductDownloadCallback(BillingActivity billingActivity, Product product) {
		this.billingActivity = billingActivity;
		this.product = product;
	}

	@Override
	public void onResult(final TabaccoCommunityOperation.CommunityResultCode result, final Object responseJSON) {
		billingActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (result) {
					case OK:
						if (isListed(responseJSON)) {
							// Restored at the product's own version without a new payment.
							product.setPurchased(true, product.version);
							billingActivity.refreshItem(product);
						} else {
							// A payload that is not a list also leads here, to a paid purchase.
							new StartPurchaseTask(billingActivity, product).run();
						}
						break;
					case COMMUNICATION_ERROR:
						// No dialog is shown once the activity is finishing.
						if (!billingActivity.isFinishing()) {
							new MessageDialog(billingActivity, R.string.community_connection_fail).show();
						}
						break;
					// Any other failure means the user must log in again; the result arrives with
					// request code 34634, as for the purchase.
					default:
						if (!billingActivity.isFinishing()) {
							billingActivity.startActivityForResult(new Intent(billingActivity, LoginFlowActivity.class), 34634);
						}
						break;
				}
			}
		});
	}

	/** The server lists the bought codes in upper case. */
	public boolean isListed(Object purchasedCodes) {
		// Anything but a List counts as not bought.
		if (!(purchasedCodes instanceof List))
			return false;
		for (Object code : (List<?>) purchasedCodes) {
			// Null entries are skipped. Case is ignored, so "ab12" matches a product code "AB12".
			if (code != null && product.code.equalsIgnoreCase(code.toString()))
				return true;
		}
		return false;
	}
}
