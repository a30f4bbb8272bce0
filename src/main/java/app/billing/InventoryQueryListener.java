/*
 * Stores the product details returned by a Play Billing details query in the activity's purchase
 * cache, then decides whether the caller hears about it. A result with response code 4 is only
 * logged as a warning. Every other code, success included, goes to the second activity reference
 * as a PurchaseCallback, together with the updated cache.
 */
package app.billing;

import android.util.Log;

import billing.BillingDetails;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public final class InventoryQueryListener implements SkuDetailsResponseListener {
    public final BillingActivity billingActivity;
    public final BillingActivity listener;

    @Override
    public final void onSkuDetailsResponse(BillingResult results, List<SkuDetails> list) {
        BillingActivity billingActivity = this.billingActivity;
        BillingActivity listener = this.listener;

        String msg = "Error querying Inventory: ";

        BillingDetails purchaseCache = billingActivity.purchaseCache;

        // Details are cached before the response code is checked, so any entries returned
        // alongside a failure are still stored. Errors may come with no list.
        if (list != null) {
            for (SkuDetails skuDetails : list) {
                purchaseCache.skuDetails.put(skuDetails.getSku(), skuDetails);
            }
        }

        // Only code 4 stops here; the callback never sees it, although any details returned with
        // it were already cached above.
        if (results.getResponseCode() == 4) {
            Log.w("onQueryInventoryFinishd", msg + results.getDebugMessage());

        } else {
            ((PurchaseCallback) listener).onBillingResult(results, billingActivity.purchaseCache);
        }
    }

    public InventoryQueryListener(BillingActivity billingActivity, BillingActivity listener) {
        this.billingActivity = billingActivity;
        this.listener = listener;
    }
}
