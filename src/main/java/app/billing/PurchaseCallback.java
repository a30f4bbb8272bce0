/*
 * Implemented by billing activities whose SKUs, given by getSkus, are queried after setup.
 */
package app.billing;

import billing.BillingDetails;
import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchaseCallback {

	void onBillingResult(BillingResult result, BillingDetails purchaseCache2);
	
	public List<String> getSkus();
}
