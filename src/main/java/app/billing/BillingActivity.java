/*
 * Base activity that connects in-app billing for its subclasses and turns a finished purchase into
 * an owned, acknowledged product. Unless the activity is a CatalogMapActivity, onCreate stores the
 * device id, opens a billing connection and gets the product catalog from the application;
 * onDestroy closes that connection. After a successful setup, a subclass that implements
 * PurchaseCallback gets its SKU details queried through an InventoryQueryListener.
 * onPurchasesUpdated logs an analytics event, filters out errors and pending payments, and
 * verifies the signature and developer payload. It then hands a PurchaseRecord to
 * TabaccoCommunityOperation together with a PurchaseVerificationCallback. The isPaused, setupDone
 * and downloadTask fields are shared with the dialogs and tasks in this package.
 */
package app.billing;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import biz.datamind.IAButil.IabException;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evmerex.tabaccomapp.MyTabaccoApplication;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.catalog.CatalogMapActivity;
import com.evmerex.tabaccomapp.community.PurchaseRecord;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.community.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.BundleUtils;
import app.catalog.Product;
import app.catalog.ProductsLoader;
import billing.BillingDetails;
import callbacks.PurchaseVerificationCallback;
import common.ConnectivityChecker;
import common.MessageDialog;
import reporting.ErrorReporter;
import runnables.ProductRunnable;

public abstract class BillingActivity extends AppCompatActivity implements AcknowledgePurchaseResponseListener, PurchasesUpdatedListener, BillingClientStateListener {

	public static int requestCode = 10001;

	/**
	 * Stays null in CatalogMapActivity instances because onCreate skips building it there, so
	 * every call on it needs the same instanceof guard that onDestroy uses.
	 */
	public BillingClient billingClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any CatalogMapActivity subclass skips billing entirely; keep this check in step with the
		// one in onDestroy so endConnection is never called on a null client.
		if (this instanceof CatalogMapActivity == false) {
			// Stored statically on PurchaseVerifier because onPurchasesUpdated builds the expected
			// developer payload from it.
			PurchaseVerifier.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// The result arrives in onBillingSetupFinished.
			billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
			billingClient.startConnection(this);
		}
		// Set for every subclass, including the catalog map, and onPurchasesUpdated looks up
		// products here by their upper-cased code.
		productCatalog = ((MyTabaccoApplication) getApplication()).updateManager;
	}

	/**
	 * Subclass hook that completePurchase calls right after the product is flagged as purchased,
	 * before the row refresh is posted.
	 */
	public abstract void onLoaded();

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this instanceof CatalogMapActivity == false) {
			billingClient.endConnection();
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		intent.toString();
		// An import that is still running gets its dialog shown again when a new intent reaches
		// this activity; the instanceof test also covers a null task.
		if (downloadTask != null && downloadTask instanceof ImportTask) {
			((ImportTask) downloadTask).dialog.show();
		}
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		// isPaused starts as true and is false only between onResume and onPause;
		// onBillingSetupFinished writes it to the error log.
		isPaused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false turns off the search key for every billing activity.
		return false;
	}

	/**
	 * Marks the product as purchased, refreshes it and acknowledges the purchase if needed.
	 */
	public final void completePurchase(final Product product, final Purchase purchase) {
		product.setPurchased(true, product.version);
		onLoaded();
		refreshItem(product);
		// A null purchase skips acknowledgement, so the product can be marked without a Purchase
		// object, and purchases that are already acknowledged are not sent again.
		if (purchase != null && !purchase.isAcknowledged()) {
			String purchaseToken = purchase.getPurchaseToken();
			// Throws before the client is called, so a purchase without a token never reaches
			// acknowledgePurchase.
			if (purchaseToken == null) {
				throw new IllegalArgumentException("Purchase token must be set");
			}
			AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
			// The result arrives in onAcknowledgePurchaseResponse.
			billingClient.acknowledgePurchase(params, this);
		}
	}

	@Override
	public void onAcknowledgePurchaseResponse(final BillingResult result) {
		// Any non-zero code is only logged, and there is no retry.
		if (result.getResponseCode() != 0) {
			Log.e("IABPurchaseActivity", "Error while consuming: " + result.getDebugMessage());
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		// billingClient.isReady() tells the purchase tasks that the connection is lost.
	}

	@Override
	public void onBillingSetupFinished(final BillingResult result) {
		// On failure the error is reported and the method returns, so setupDone stays false and no
		// SKU query is made.
		if (result.getResponseCode() != 0) {// problem
			Log.w("onIabSetupFinished", "Problem setting up In-app Billing: " + result);
			ErrorReporter reporter = ErrorReporter.getInstance();
			reporter.report(new IabException(result));
			if (!isFinishing()) {
				// isDestroyed exists only from API 17, so older devices rely on the isFinishing
				// check alone before showing the dialog.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (!isDestroyed()) {
						reporter.log("isPaused: " + isPaused + ", isFinishing: " + isFinishing() + ", isDestroyed: " + isDestroyed());
						// The dialog can still hit a window whose token is no longer valid; that
						// case is reported instead of crashing the activity.
						try {
							new MessageDialog(this, R.string.error_connecting_google_play_service).show();
						} catch (WindowManager.BadTokenException e) {
							ErrorReporter.getInstance().report(e);
						}
					}
				} else {
					new MessageDialog(this, R.string.error_connecting_google_play_service).show();
				}
			}
			return;
		}
		
		// setupDone becomes true only here, after a zero response code.
		setupDone = true;

		// When the device is offline, setup counts as done but no SKU details are requested.
		if (!ConnectivityChecker.isOnline(this)) {return;}

		if (this instanceof PurchaseCallback) {
			List<String> skus = ((PurchaseCallback)this).getSkus();
			
	        // The connection is checked again because it can drop after setup, and
	        // onBillingServiceDisconnected does nothing about it.
	        if (!billingClient.isReady()) {
	            return;
	        }
	 
	        // The SKUs come from the subclass and are copied into a new ArrayList for the params
	        // builder.
	        ArrayList<String> skuList = new ArrayList<>(skus);
	 
	        BillingClient billingClient = this.billingClient;
	 
	        InventoryQueryListener l = new InventoryQueryListener(this, this);
	 
	        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
	        // The details arrive asynchronously in the InventoryQueryListener, which receives this
	        // activity twice.
	        billingClient.querySkuDetailsAsync(params, l);
	        return;
	 
		}

	}

	/**
	 * Set when the response code is 7 (already owned) and reset after a failed first verification.
	 * While true, a second, looser payload check is allowed.
	 */
	public boolean alreadyOwned = false;
	
	@Override
	public void onPurchasesUpdated(BillingResult result,
			List<Purchase> purchases) {
		// handle errors
		if (purchases == null || purchases.size() != 1) {
			// Exactly one purchase with exactly one SKU is handled; any other count is reported as
			// an ArrayIndexOutOfBoundsException and the update is dropped.
			ErrorReporter.getInstance().report(new ArrayIndexOutOfBoundsException("purchase list length is " + (purchases == null ? null : Integer.valueOf(purchases.size()))));
			return;
		}
		
		Purchase purchase = purchases.get(0);

		ArrayList<String> skus = purchase.getSkus();
		if (skus.size() != 1) {
			ErrorReporter.getInstance().report(new ArrayIndexOutOfBoundsException("skus list length is " + skus.size()));
			return;
		}
		String sku = skus.get(0);

	    // The analytics event is logged before the response code is checked, so a cancelled
	    // purchase is still recorded, with success 0.
	    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
	    Bundle bundle = new Bundle();
	    bundle.putParcelableArray("items",
	        new Parcelable[] {
	            BundleUtils.withString("item_id", sku)});
		final int responseCode = result.getResponseCode();
	    bundle.putLong("success", (responseCode == 0 ? 1L : 0L));
	    analytics.logEvent("purchase", bundle);

		// Code 1 returns silently and code 7 falls through to verification as an owned item. Every
		// other non-zero code shows a dialog that includes the code.
		if (responseCode != 0) {
			if (responseCode == 1) {
				return;
			}
			if (responseCode != 7) {
				if (!isFinishing()) {
					new MessageDialog(this, R.string.transaction_bad, Integer.valueOf(responseCode)).show();
				}
				return;
			}
			// use case: product already owned
			alreadyOwned = true;
		}

		// A missing purchaseState counts as purchased. Only the raw state 4 is pending.
		int purchaseState = purchase.getPurchaseState();
		boolean pending = purchaseState == Purchase.PurchaseState.PENDING;
		if (pending) {
			// use case: pending payment
			new MessageDialog(this, R.string.transaction_pending, Integer.valueOf(responseCode)).show();
			return;
		}

		// The user has just purchased the item

		String upperSku = (sku == null) ? null : sku.toUpperCase(Locale.ITALY);

		// upperSku is null only when the SKU is null; that row gets the "-NP" suffix. Uppercasing
		// with Locale.ITALY keeps the result independent of the device locale.
		if (upperSku == null) {
			if (!isFinishing()) {
				new MessageDialog(this, R.string.product_purchase_not_verified, sku + "-NP").show();
			}
			return;
		}

		boolean verified;
		
		final Product product = productCatalog.products.findByCode(upperSku);
		
		String developerPayload = purchase.getDeveloperPayload();
		
		// An empty payload is checked by signature only. Otherwise it must equal the rebuilt
		// string exactly, for example "productcode:SPSILE v:3 android_id:<device>
		// tabaccouser:<login>".
		if (developerPayload.isEmpty()) {
			verified = PurchaseVerifier.verify(purchase);
		} else {
			String expectedDeveloperPayload = "productcode:" + product.code + " v:" + product.version + " android_id:" + PurchaseVerifier.androidId + " tabaccouser:" + UserSession.getLoginId();
			verified = PurchaseVerifier.verify(purchase) && expectedDeveloperPayload.compareTo(developerPayload) == 0;
		}

		// For an already-owned item, the fallback needs only the code prefix, an android_id marker
		// and the current login. A purchase made with another version or on another device
		// therefore still passes.
		if (!verified) {
			purchase.getDeveloperPayload();
			
			if (alreadyOwned) {
				developerPayload = purchase.getDeveloperPayload();
				if (developerPayload.isEmpty()) {
					verified = PurchaseVerifier.verify(purchase);
				} else {
					String expectedDeveloperPayload = "productcode:" + product.code + " v:";
					verified = PurchaseVerifier.verify(purchase) && developerPayload.contains(expectedDeveloperPayload) && developerPayload.contains(" android_id:") && developerPayload.contains(" tabaccouser:" + UserSession.getLoginId());
				}
			}
			// The flag is cleared here whether or not the fallback succeeded, so it never carries
			// over to the next purchase update.
			alreadyOwned = false;
		}

		if (!verified) {
			if (!isFinishing()) {
				// "-NV" marks a failed verification, which is different from "-NP" for a missing
				// SKU.
				new MessageDialog(this, R.string.product_purchase_not_verified, sku + "-NV").show();
			}
			return;
		}

		// Each record gets the activity's shared purchaseCache plus both the raw and the
		// upper-cased SKU.
		final PurchaseRecord record = new PurchaseRecord(purchase, sku, purchaseCache, upperSku);
		
		// Further handling is left to TabaccoCommunityOperation; its result goes to a
		// PurchaseVerificationCallback holding this activity, the product and the purchase.
		TabaccoCommunityOperation op = new TabaccoCommunityOperation(5, record, new PurchaseVerificationCallback(this, product, purchase), getApplicationContext());
		op.execute();
	}

	public void refreshItem(final Product product) {
		// The refresh is posted to the UI thread, so refreshItem can be called from any thread.
		runOnUiThread(new ProductRunnable(this, product, 1));
	}

	public ProductsLoader productCatalog;

	public final BillingDetails purchaseCache = new BillingDetails(0);

	public boolean refreshPending = false;

	public boolean isPaused = true;

	/**
	 * DownloadTask sets this in onPreExecute and clears it when it finishes or is cancelled. While
	 * it is non-null, DownloadClickListener refuses to start another import.
	 */
	public AsyncTask downloadTask;
	
	public boolean setupDone = false;

}
