// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener of the Google Play Billing library
// (com.android.billingclient:billing 4.x, not served here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
