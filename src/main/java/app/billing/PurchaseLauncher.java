package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import common.MessageDialog;
import util.BundleUtils;
import inventory.BillingDetails;
import billing.BillingFlowParams;
import billing.BillingPurchase;
import billing.BillingResponseCode;
import billing.BuyIntentTask;
import billing.ExtraParamsBuyIntentTask;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evmerex.tabaccomapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.catalog.Product;
import billinghelper.BillingLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for the in-app purchases query that runs after a successful login check. It either
 * starts the Play billing flow for the sku or, when the sku is already owned, handles it as an
 * existing purchase.
 */
public final class PurchaseLauncher {
    public final BillingActivity billingActivity;
    public final ProgressDialog progressDialog;
    public final String sku;
    public final Activity activity;
    public final Product request;

    public final void onPurchasesQueried(BillingPurchase billingPurchase, List list) {
        final BillingActivity billingActivity = this.billingActivity;
        final ProgressDialog progressDialog = this.progressDialog;
        final String sku = this.sku;
        final Activity activity = this.activity;
        final Product request = this.request;
        // Hide the progress dialog before any outcome, but only while the activity is still alive,
        // since dismissing it after the activity finishes is not wanted.
        if (!billingActivity.isFinishing()) {
            progressDialog.dismiss();
        }

        SkuDetails skuDetails;
        BillingDetails purchaseCache;
        // A nonzero code means the purchases query failed. The user sees the error only if the
        // activity is still showing, and nothing else happens.
        if (billingPurchase.responseCode != 0) {
            if (!billingActivity.isFinishing()) {
                (new MessageDialog(billingActivity, R.string.query_failure, billingPurchase.responseCode, billingPurchase.debugMessage)).show();
            }

        } else {
            purchaseCache = billingActivity.purchaseCache;

            // Every sku of every returned purchase is recorded in the cache, so a purchase that
            // covers several skus marks each of them as owned. A later purchase with the same sku
            // replaces the earlier entry.
            for (Purchase purchase : (List<Purchase>) list) {
                Iterator skuIterator = purchase.getSkus().iterator();

                while (skuIterator.hasNext()) {
                    String purchasedSku = (String) skuIterator.next();
                    purchaseCache.purchases.put(purchasedSku, purchase);
                }
            }


            // Only a sku with no cached purchase goes on to the billing flow. Owned skus take the
            // else branch below.
            if (!billingActivity.purchaseCache.purchases.containsKey(sku)) {
                // This may give null when the sku details were never cached, and the null check
                // below then throws.
                skuDetails = billingActivity.purchaseCache.getSkuDetails(sku);
                String accountId = BillingAccount.getAccountId();

                ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
                skuDetailsList.add(skuDetails);

                // The list always holds exactly one element here. These checks follow the client's
                // own validation rules, so an empty list or a null entry is rejected before the
                // flow starts.
                if (skuDetailsList.isEmpty()) {
                    throw new IllegalArgumentException("SkuDetails must be provided.");
                } else {
                    int i, size;
                    Iterator iterator = skuDetailsList.iterator();
                    while (iterator.hasNext()) {
                        if ((SkuDetails) iterator.next() == null) {
                            throw new IllegalArgumentException("SKU cannot be null.");
                        }
                    }

                    // The type and package checks run only for multi-sku lists. "play_pass_subs"
                    // entries are exempt from both.
                    if (skuDetailsList.size() > 1) {
                        SkuDetails firstDetails = skuDetailsList.get(0);
                        String firstType = firstDetails.getType();
                        size = skuDetailsList.size();

                        for (i = 0; i < size; ++i) {
                            SkuDetails otherDetails = skuDetailsList.get(i);
                            if (!firstType.equals("play_pass_subs") && !otherDetails.getType().equals("play_pass_subs") && !firstType.equals(otherDetails.getType())) {
                                throw new IllegalArgumentException("SKUs should have the same type.");
                            }
                        }

                        String firstPackage = firstDetails.d();
                        size = skuDetailsList.size();

                        for (i = 0; i < size; ++i) {
                            SkuDetails otherDetails = skuDetailsList.get(i);
                            if (!firstType.equals("play_pass_subs") && !otherDetails.getType().equals("play_pass_subs") && !firstPackage.equals(otherDetails.d())) {
                                throw new IllegalArgumentException("All SKUs must have the same package name.");
                            }
                        }
                    }

                    BillingFlowParams params = new BillingFlowParams();
                    // This is true whenever the sku has a package name, and that alone makes the
                    // flow need extra-params support.
                    params.hasSkuPackageName = !skuDetailsList.get(0).d().isEmpty();
                    params.accountId = accountId;
                    params.obfuscatedProfileId = null;
                    params.oldSkuPurchaseToken = null;
                    params.prorationMode = 0;
                    params.skuDetailsList = skuDetailsList;
                    params.vrPurchaseFlow = false;

                    // The flow runs inside a labelled block, so that an unsupported offer-id token
                    // can leave with break launch while still reaching the request counter
                    // increment after the block.
                    BillingClientImpl client = (BillingClientImpl) billingActivity.billingClient;
                    // Starts the billing flow for the selected SKU
                    launch:
                    {
                        // Each failure reports its response code through client.c and does not
                        // start any activity.
                        if (!client.a()) {
                            client.c(BillingResponseCode.SERVICE_DISCONNECTED);
                        } else {
                            ArrayList<SkuDetails> flowSkuDetails = new ArrayList<>();
                            flowSkuDetails.addAll(params.skuDetailsList);
                            SkuDetails firstSkuDetails = flowSkuDetails.get(0);
                            String skuType = firstSkuDetails.getType();
                            if (skuType.equals("subs") && !client.h) {
                                BillingLog.logWarning("BillingClient", "Current client doesn't support subscriptions.");
                                client.c(BillingResponseCode.SUBSCRIPTIONS_NOT_SUPPORTED);
                            } else if ((params.vrPurchaseFlow || params.accountId != null || params.obfuscatedProfileId != null
                                    || params.prorationMode != 0 || params.hasSkuPackageName) && !client.j) {
                                BillingLog.logWarning("BillingClient", "Current client doesn't support extra params for buy intent.");
                                client.c(BillingResponseCode.EXTRA_PARAMS_NOT_SUPPORTED);
                            } else if (flowSkuDetails.size() > 1 && !client.o) {
                                BillingLog.logWarning("BillingClient", "Current client doesn't support multi-item purchases.");
                                client.c(BillingResponseCode.MULTI_ITEM_NOT_SUPPORTED);
                            } else {
                                String skusDescription = "";
                                for (i = 0; i < flowSkuDetails.size(); i++) {
                                    skusDescription = String.valueOf(skusDescription) + String.valueOf(flowSkuDetails.get(i));
                                    if (i < flowSkuDetails.size() - 1) {
                                        skusDescription = String.valueOf(skusDescription).concat(", ");
                                    }
                                }
                                Log.isLoggable("BillingClient", Log.VERBOSE);
                                Future<?> future;
                                // When extra params are supported, every option goes into a
                                // bundle. Otherwise a plain buy-intent task that carries only the
                                // first sku is used.
                                if (client.j) {
                                    boolean pendingSupported = client.k;
                                    boolean pendingEnabled = client.p;
                                    Bundle bundle = BundleUtils.withString("playBillingLibraryVersion", client.b);
                                    int prorationMode = params.prorationMode;
                                    if (prorationMode != 0) {
                                        bundle.putInt("prorationMode", prorationMode);
                                    }
                                    if (!TextUtils.isEmpty(params.accountId)) {
                                        bundle.putString("accountId", params.accountId);
                                    }
                                    if (!TextUtils.isEmpty(params.obfuscatedProfileId)) {
                                        bundle.putString("obfuscatedProfileId", params.obfuscatedProfileId);
                                    }
                                    if (params.vrPurchaseFlow) {
                                        bundle.putBoolean("vr", true);
                                    }
                                    // These branches test a null literal, so their keys are never
                                    // added.
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putStringArrayList("skusToReplace",
                                                new ArrayList<>(Arrays.asList(new String[]{null})));
                                    }
                                    if (!TextUtils.isEmpty(params.oldSkuPurchaseToken)) {
                                        bundle.putString("oldSkuPurchaseToken", params.oldSkuPurchaseToken);
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("oldSkuPurchaseId", null);
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("paymentsPurchaseParams", null);
                                    }
                                    // enablePendingPurchases is sent only when the client both
                                    // supports pending purchases and has them enabled.
                                    if (pendingSupported && pendingEnabled) {
                                        bundle.putBoolean("enablePendingPurchases", true);
                                    }
                                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                    ArrayList<String> offerIdTokens = new ArrayList<>();
                                    ArrayList<String> offerIds = new ArrayList<>();
                                    ArrayList<Integer> offerTypes = new ArrayList<>();
                                    ArrayList<String> serializedDocIds = new ArrayList<>();
                                    size = flowSkuDetails.size();
                                    boolean hasOfferIdToken = false;
                                    boolean hasOfferId = false;
                                    boolean hasOfferType = false;
                                    boolean hasSerializedDocId = false;
                                    // The offer lists stay aligned by index with flowSkuDetails:
                                    // an entry is added for every sku, even when it is empty. A
                                    // list goes into the bundle only if at least one entry is
                                    // non-empty or nonzero.
                                    for (i = 0; i < size; i++) {
                                        SkuDetails details = flowSkuDetails.get(i);
                                        if (!details.b.optString("skuDetailsToken").isEmpty()) {
                                            skuDetailsTokens.add(details.b.optString("skuDetailsToken"));
                                        }
                                        String offerIdToken = "";
                                        // If the details JSON cannot be parsed, the offer token
                                        // stays empty and the flow continues without it.
                                        try {
                                            offerIdToken = new JSONObject(details.a).optString("offer_id_token");
                                        } catch (JSONException e) {
                                            // no offer token available
                                        }
                                        String offerId = details.b.optString("offer_id");
                                        int offerType = details.b.optInt("offer_type");
                                        String serializedDocId = details.b.optString("serializedDocid");
                                        offerIdTokens.add(offerIdToken);
                                        hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                                        offerIds.add(offerId);
                                        hasOfferId |= !TextUtils.isEmpty(offerId);
                                        offerTypes.add(Integer.valueOf(offerType));
                                        hasOfferType |= offerType != 0;
                                        hasSerializedDocId |= !TextUtils.isEmpty(serializedDocId);
                                        serializedDocIds.add(serializedDocId);
                                    }
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                    }
                                    if (hasOfferIdToken) {
                                        // An offer-id token that the client cannot send stops the
                                        // flow with OFFER_ID_TOKEN_NOT_SUPPORTED.
                                        if (!client.m) {
                                            client.c(BillingResponseCode.OFFER_ID_TOKEN_NOT_SUPPORTED);
                                            break launch;
                                        }
                                        bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                    }
                                    if (hasOfferId) {
                                        bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                    }
                                    if (hasOfferType) {
                                        bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                    }
                                    if (hasSerializedDocId) {
                                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                                    }
                                    boolean hasPackageName;
                                    if (!TextUtils.isEmpty(firstSkuDetails.d())) {
                                        bundle.putString("skuPackageName", firstSkuDetails.d());
                                        hasPackageName = true;
                                    } else {
                                        hasPackageName = false;
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("accountName", null);
                                    }
                                    // The first sku is passed as the primary argument. Only skus
                                    // from index 1 onward are listed as additional ones.
                                    if (flowSkuDetails.size() > 1) {
                                        ArrayList<String> additionalSkus = new ArrayList<>(flowSkuDetails.size() - 1);
                                        ArrayList<String> additionalSkuTypes = new ArrayList<>(flowSkuDetails.size() - 1);
                                        for (i = 1; i < flowSkuDetails.size(); i++) {
                                            additionalSkus.add(flowSkuDetails.get(i).getSku());
                                            additionalSkuTypes.add(flowSkuDetails.get(i).getType());
                                        }
                                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                    }
                                    // The proxy package comes from the launching activity's
                                    // intent. When that package is not installed, the version
                                    // value is set to a fixed placeholder string.
                                    if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                        String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                        bundle.putString("proxyPackage", proxyPackage);
                                        try {
                                            bundle.putString("proxyPackageVersion",
                                                    client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            bundle.putString("proxyPackageVersion", "package not found");
                                        }
                                    }
                                    // The highest supported API level is chosen: 15 needs both
                                    // client.n and a package name, 9 needs pending-purchase
                                    // support, and otherwise 7 is used for the VR flow and 6 for
                                    // the normal flow.
                                    int apiVersion;
                                    if (client.n && hasPackageName) {
                                        apiVersion = 15;
                                    } else if (client.k) {
                                        apiVersion = 9;
                                    } else {
                                        apiVersion = params.vrPurchaseFlow ? 7 : 6;
                                    }
                                    future = client.e(new ExtraParamsBuyIntentTask(client, apiVersion, firstSkuDetails, skuType, params, bundle), 5000L, null, client.c);
                                } else {
                                    future = client.e(new BuyIntentTask(client, firstSkuDetails, skuType), 5000L, null, client.c);
                                }
                                try {
                                    // The caller is blocked for up to 5000 ms while it waits for
                                    // the buy intent. A timeout or cancellation reports
                                    // SERVICE_TIMEOUT, and any other exception reports
                                    // SERVICE_DISCONNECTED.
                                    Bundle result = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                    int responseCode = BillingLog.getResponseCode(result, "BillingClient");
                                    String debugMessage = BillingLog.getDebugMessage(result, "BillingClient");
                                    if (responseCode != 0) {
                                        BillingLog.logWarning("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                                        BillingPurchase failure = new BillingPurchase();
                                        failure.responseCode = responseCode;
                                        failure.debugMessage = debugMessage;
                                        client.c(failure);
                                    } else {
                                        // The purchase UI is started by handing the PendingIntent
                                        // to the library's proxy activity.
                                        Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                        intent.putExtra("BUY_INTENT", (PendingIntent) result.getParcelable("BUY_INTENT"));
                                        activity.startActivity(intent);
                                    }
                                } catch (TimeoutException | CancellationException e) {
                                    BillingLog.logWarning("BillingClient",
                                            "Time out while launching billing flow: ; for sku: " + skusDescription + "; try to reconnect");
                                    client.c(BillingResponseCode.SERVICE_TIMEOUT);
                                } catch (Exception e) {
                                    BillingLog.logWarning("BillingClient",
                                            "Exception while launching billing flow: ; for sku: " + skusDescription + "; try to reconnect");
                                    client.c(BillingResponseCode.SERVICE_DISCONNECTED);
                                }
                            }
                        }
                    }
                    // The static request counter goes up after every flow attempt, whether it
                    // launched, failed or was cut short by the break.
                    ++BillingActivity.requestCode;
                }
            } else {

                //Acquisto gia' fatto
                if (request.code.startsWith("RQ001")) {
                    request.setPurchased(true, request.version);
                    billingActivity.refreshItem(request);
                } else {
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
