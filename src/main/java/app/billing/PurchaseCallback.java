package app.billing;

import billingdata.BillingDetails;
import playbilling.BillingResponse;

import java.util.List;

/**
 * Implemented by billing activities that need product details: getSkus names the in-app SKUs
 * queried after setup.
 */
public interface PurchaseCallback {

	void onBillingResult(BillingResponse result, BillingDetails purchaseCache2);
	
	public List<String> getSkus();
}
