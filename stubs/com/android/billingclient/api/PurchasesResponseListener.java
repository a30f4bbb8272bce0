// Stand-in for com.android.billingclient.api.PurchasesResponseListener of the Google Play Billing library
// (com.android.billingclient:billing 4.x, not served here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
	void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
