/*
 * Handles the owned-purchases query for one SKU and then either starts the billing flow or treats
 * the item as already bought. Owned purchases are stored in the activity's purchase cache under
 * every SKU they contain. If the requested SKU is not among them, its cached details start a
 * billing flow. If it is, the product is marked purchased or replayed through onPurchasesUpdated.
 */
package app.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import common.MessageDialog;
import billing.BillingDetails;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evmerex.tabaccomapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.catalog.Product;

public final class PurchaseLauncher {
    public final BillingActivity billingActivity;
    public final ProgressDialog progressDialog;
    public final String sku;
    public final Activity activity;
    public final Product request;

    public final void onPurchasesQueried(BillingResult billingPurchase, List<Purchase> list) {
        final BillingActivity billingActivity = this.billingActivity;
        final ProgressDialog progressDialog = this.progressDialog;
        final String sku = this.sku;
        final Activity activity = this.activity;
        final Product request = this.request;
        // The progress dialog shown when the purchase started is closed here, before the response
        // code is looked at, unless the activity is finishing.
        if (!billingActivity.isFinishing()) {
            progressDialog.dismiss();
        }

        SkuDetails skuDetails;
        BillingDetails purchaseCache;
        // Any non-zero code (not OK) only shows a message with the code and debug text; the cache
        // is left unchanged.
        if (billingPurchase.getResponseCode() != 0) {
            if (!billingActivity.isFinishing()) {
                (new MessageDialog(billingActivity, R.string.query_failure, billingPurchase.getResponseCode(), billingPurchase.getDebugMessage())).show();
            }

        } else {
            purchaseCache = billingActivity.purchaseCache;

            // A purchase that covers several SKUs is stored once per SKU. A later purchase for the
            // same SKU replaces the earlier entry.
            for (Purchase purchase : list) {
                Iterator skuIterator = purchase.getSkus().iterator();

                while (skuIterator.hasNext()) {
                    String purchasedSku = (String) skuIterator.next();
                    purchaseCache.purchases.put(purchasedSku, purchase);
                }
            }


            // For example, sku "rq001a" with no owned purchase under that key takes this branch
            // and starts a new flow.
            if (!billingActivity.purchaseCache.purchases.containsKey(sku)) {
                // If the cache yields no details for the SKU, the null check below throws
                // IllegalArgumentException instead of launching.
                skuDetails = billingActivity.purchaseCache.getSkuDetails(sku);
                String accountId = BillingAccount.getAccountId();

                ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
                skuDetailsList.add(skuDetails);

                if (skuDetailsList.isEmpty()) {
                    throw new IllegalArgumentException("SkuDetails must be provided.");
                } else {
                    Iterator iterator = skuDetailsList.iterator();
                    while (iterator.hasNext()) {
                        if ((SkuDetails) iterator.next() == null) {
                            throw new IllegalArgumentException("SKU cannot be null.");
                        }
                    }

                    // Only the first (and only) details entry is billed, tagged with the account
                    // id from BillingAccount.
                    BillingFlowParams params = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0))
                            .setObfuscatedAccountId(accountId)
                            .build();

                    // Starts the billing flow for the selected SKU. The outcome, and any failure to
                    // start, arrives in billingActivity.onPurchasesUpdated.
                    BillingResult result = billingActivity.billingClient.launchBillingFlow(activity, params);
                    // A failed launch is only logged; no dialog is shown from here.
                    if (result.getResponseCode() != 0) {
                        Log.w("BillingClient", "Unable to buy item, Error response code: " + result.getResponseCode());
                    }
                    // The static request counter goes up after every flow attempt, whether it
                    // launched or failed.
                    ++BillingActivity.requestCode;
                }
            } else {

                //Acquisto gia' fatto
                if (request.code.startsWith("RQ001")) {
                    // Products whose code starts with "RQ001" are marked purchased at their
                    // current version and their list item is redrawn; code here is the
                    // original-case product code, not the lower-cased SKU.
                    request.setPurchased(true, request.version);
                    billingActivity.refreshItem(request);
                } else {
                    // The flag is set before the call so that onPurchasesUpdated can tell a
                    // replayed, already-owned purchase from a fresh one, using the cached purchase
                    // and the query's OK result.
                    billingActivity.alreadyOwned = true;
                    billingActivity.onPurchasesUpdated(billingPurchase, Collections.singletonList(billingActivity.purchaseCache.purchases.get(sku)));
                }
            }
        }
    }

    public PurchaseLauncher(BillingActivity billingActivity, ProgressDialog progressDialog, String sku, Activity activity, Product request) {
        this.billingActivity = billingActivity;
        this.progressDialog = progressDialog;
        this.sku = sku;
        this.activity = activity;
        this.request = request;
    }
}
