package app.billing;

import android.util.Log;

import billing.BillingPurchase;
import inventory.BillingDetails;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Handles the sku-details query result. It caches the details by sku, then forwards the result to
 * the listener.
 */
public final class InventoryQueryListener {
    public final BillingActivity billingActivity;
    public final BillingActivity listener;

    public final void onInventoryQueried(BillingPurchase results, List list) {
        BillingActivity billingActivity = this.billingActivity;
        BillingActivity listener = this.listener;

        String msg = "Error querying Inventory: ";

        BillingDetails purchaseCache = billingActivity.purchaseCache;

        // Details are cached before the response code is checked, so any entries returned
        // alongside a failure are still stored.
        for (SkuDetails skuDetails : (List<SkuDetails>) list) {
            purchaseCache.skuDetails.put(skuDetails.getSku(), skuDetails);
        }

        // Code 4 is only logged, and the listener is not called. Every other code, including 0,
        // reaches the callback.
        if (results.responseCode == 4) {
            Log.w("onQueryInventoryFinishd", msg + results.debugMessage);

        } else {
            ((Callback) listener).onBillingResult(results, billingActivity.purchaseCache);
        }
    }

    public InventoryQueryListener(BillingActivity billingActivity, BillingActivity listener) {
        this.billingActivity = billingActivity;
        this.listener = listener;
    }
}
