// Stand-in for com.android.billingclient.api.BillingClientStateListener of the Google Play Billing library
// (com.android.billingclient:billing 4.x, not served here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
