package app.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import biz.datamind.IAButil.IabException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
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
import java.util.concurrent.ExecutorService;

import analytics.BundleUtils;
import app.catalog.Product;
import app.catalog.ProductsLoader;
import billingdata.BillingDetails;
import broadcast.ReceiverHolder;
import callbacks.PurchaseVerificationCallback;
import common.ConnectivityChecker;
import common.MessageDialog;
import logging.BillingLog;
import playbilling.AcknowledgeCallback;
import playbilling.AcknowledgeParams;
import playbilling.AcknowledgeTask;
import playbilling.AcknowledgeTimeout;
import playbilling.BillingResponse;
import playbilling.BillingResults;
import playbilling.BillingServiceConnection;
import playbilling.PurchaseUpdateCallback;
import playbilling.PurchasesReceiver;
import playbilling.SetupCallback;
import playbilling.SkuDetailsQuery;
import playbilling.SkuDetailsTimeout;
import playbilling.SkuEntry;
import reporting.ErrorReporter;
import runnables.ProductRunnable;

import org.json.JSONObject;

/**
 * Base activity that opens a Play Billing connection in onCreate and closes it in onDestroy.
 * CatalogMapActivity skips both steps, so billingClient stays null there.
 */
public abstract class BillingActivity extends AppCompatActivity implements AcknowledgeCallback, PurchaseUpdateCallback, SetupCallback {

	public static int requestCode = 10001;

	public BillingClient billingClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same instanceof test guards onDestroy, so a client is only torn down by an activity
		// that created one.
		if (this instanceof CatalogMapActivity == false) {
			BillingClientImpl client = new BillingClientImpl(null, true, this, this);
			billingClient = client;
			if (client.isReady()) {
				int logLevel = BillingLog.level;
				Log.isLoggable("BillingClient", 2);
				onSetupFinished(BillingResults.OK);
			} else if (client.a == 1) {
				BillingLog.warn("BillingClient", "Client is already in the process of connecting to billing service.");
				onSetupFinished(BillingResults.ALREADY_CONNECTING);
			} else if (client.a == 3) {
				BillingLog.warn("BillingClient",
						"Client was already closed and can't be reused. Please create another instance.");
				onSetupFinished(BillingResults.SERVICE_DISCONNECTED);
			} else {
				// The state is set to connecting before the receiver and bind so that a repeated
				// setup takes the "already connecting" branch. Every failure path below resets it
				// to 0.
				client.a = 1;
				ReceiverHolder receiverHolder = client.d;
				PurchasesReceiver receiver = (PurchasesReceiver) receiverHolder.receiver;
				Context context = (Context) receiverHolder.context;
				IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				// The registered flag stops the same receiver from being registered twice when
				// setup is retried on the same client.
				if (!receiver.registered) {
					context.registerReceiver((PurchasesReceiver) receiver.holder.receiver, filter);
					receiver.registered = true;
				}
				int logLevel = BillingLog.level;
				Log.isLoggable("BillingClient", 2);
				client.g = new BillingServiceConnection(client, this);
				Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				intent.setPackage("com.android.vending");
				List<ResolveInfo> services = client.e.getPackageManager().queryIntentServices(intent, 0);
				if (services != null && !services.isEmpty()) {
					ServiceInfo serviceInfo = services.get(0).serviceInfo;
					if (serviceInfo != null) {
						String packageName = serviceInfo.packageName;
						String name = serviceInfo.name;
						// Binding only goes ahead when the resolved service belongs to the Play
						// Store package and has a class name. Any other result ends setup with
						// BILLING_UNAVAILABLE.
						if ("com.android.vending".equals(packageName) && name != null) {
							ComponentName component = new ComponentName(packageName, name);
							Intent bindIntent = new Intent(intent);
							bindIntent.setComponent(component);
							bindIntent.putExtra("playBillingLibraryVersion", client.b);
							// On success onSetupFinished is not called here; the result arrives
							// later through the BillingServiceConnection built above.
							if (client.e.bindService(bindIntent, client.g, 1)) {
								Log.isLoggable("BillingClient", 2);
							} else {
								BillingLog.warn("BillingClient", "Connection to Billing service is blocked.");
								client.a = 0;
								Log.isLoggable("BillingClient", 2);
								onSetupFinished(BillingResults.BILLING_UNAVAILABLE);
							}
						} else {
							BillingLog.warn("BillingClient", "The device doesn't have valid Play Store.");
							client.a = 0;
							Log.isLoggable("BillingClient", 2);
							onSetupFinished(BillingResults.BILLING_UNAVAILABLE);
						}
					} else {
						client.a = 0;
						Log.isLoggable("BillingClient", 2);
						onSetupFinished(BillingResults.BILLING_UNAVAILABLE);
					}
				} else {
					client.a = 0;
					Log.isLoggable("BillingClient", 2);
					onSetupFinished(BillingResults.BILLING_UNAVAILABLE);
				}
			}
		}
		// This runs for every subclass, CatalogMapActivity included, so productCatalog is
		// available whether or not billing was set up.
		productCatalog = ((MyTabaccoApplication) getApplication()).updateManager;
	}

	public abstract void onLoaded();

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this instanceof CatalogMapActivity == false) {
			BillingClientImpl client = (BillingClientImpl) this.billingClient;
			// Teardown order: close the receiver holder, detach the listener under the lock,
			// unbind, then stop the executor. The finally block marks the client closed (3) even
			// if a step throws.
			try {
				client.d.close();
				if (client.g != null) {
					BillingServiceConnection connection = client.g;
					// The listener is cleared under the connection lock so a callback already
					// running cannot reach a destroyed activity.
					synchronized (connection.lock) {
						connection.listener = null;
						connection.disconnected = true;
					}
				}
				// The service is unbound only when both the connection and client.f exist.
				if (client.g != null && client.f != null) {
					int logLevel = BillingLog.level;
					Log.isLoggable("BillingClient", 2);
					client.e.unbindService(client.g);
					client.g = null;
				}
				client.f = null;
				ExecutorService executor = client.q;
				if (executor != null) {
					executor.shutdownNow();
					client.q = null;
				}
			} catch (Exception e) {
				String message = String.valueOf(e);
				BillingLog.warn("BillingClient", "There was an exception while ending connection: " + message);
			} finally {
				client.a = 3;
			}
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		intent.toString();
		if (downloadTask != null && downloadTask instanceof ImportTask) {
			((ImportTask) downloadTask).dialog.show();
		}
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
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
		return false;
	}

	/**
	 * Marks the product as purchased, refreshes it and acknowledges the purchase if needed.
	 */
	public final void completePurchase(final Product product, final Purchase purchase) {
		product.markPurchased(true, product.version);
		onLoaded();
		refreshItem(product);
		// A missing "acknowledged" field counts as true, so only purchases explicitly marked
		// unacknowledged get acknowledged.
		if (purchase != null && !purchase.c.optBoolean("acknowledged", true)) {
			JSONObject json = purchase.c;
			// The "token" field takes priority and "purchaseToken" is the fallback.
			String purchaseToken = json.optString("token", json.optString("purchaseToken"));
			if (purchaseToken == null) {
				throw new IllegalArgumentException("Purchase token must be set");
			}
			AcknowledgeParams params = new AcknowledgeParams();
			params.purchaseToken = purchaseToken;
			BillingClientImpl client = (BillingClientImpl) this.billingClient;
			if (!client.isReady()) {
				onConsumeFinished(BillingResults.SERVICE_DISCONNECTED);
			} else if (TextUtils.isEmpty(params.purchaseToken)) {
				BillingLog.warn("BillingClient", "Please provide a valid purchase token.");
				onConsumeFinished(BillingResults.INVALID_PURCHASE_TOKEN);
			} else if (!client.k) {
				onConsumeFinished(BillingResults.FEATURE_NOT_SUPPORTED);
			} else if (client.e(new AcknowledgeTask(client, params, this), 30000L, new AcknowledgeTimeout(this), client.b()) == null) {
				onConsumeFinished(client.d());
			}
		}
	}

	/**
	 * Acknowledge results come here as well, so a failed acknowledge is only logged.
	 */
	public void onConsumeFinished(final BillingResponse result) {
		if (result.responseCode != 0) {
			Log.e("IABPurchaseActivity", "Error while consuming: " + result.debugMessage);
		}
	}

	public void onSetupFinished(final BillingResponse result) {
		// Any nonzero code counts as a failure. It is reported, and a dialog is shown only while
		// the activity is neither finishing nor (on API 17 and above) destroyed.
		if (result.responseCode != 0) {// problem
			Log.w("onIabSetupFinished", "Problem setting up In-app Billing: " + result);
			ErrorReporter reporter = ErrorReporter.instance();
			reporter.report(new IabException(result));
			if (!isFinishing()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (!isDestroyed()) {
						reporter.log("isPaused: " + isPaused + ", isFinishing: " + isFinishing() + ", isDestroyed: " + isDestroyed());
						try {
							new MessageDialog(this, R.string.error_connecting_google_play_service).show();
						} catch (WindowManager.BadTokenException e) {
							ErrorReporter.instance().report(e);
						}
					}
				} else {
					new MessageDialog(this, R.string.error_connecting_google_play_service).show();
				}
			}
			return;
		}
		
		// setupDone becomes true even when the device is offline or the SKU query below is
		// skipped.
		setupDone = true;

		if (!ConnectivityChecker.isOnline(this)) {return;}

		// Only subclasses that implement PurchaseCallback query product details. Results go to an
		// InventoryQueryListener.
		if (this instanceof PurchaseCallback) {
			List<String> skus = ((PurchaseCallback)this).getSkus();
			
	        if (!billingClient.isReady()) {
	            return;
	        }
	 
	        ArrayList<String> skuList = new ArrayList<>(skus);
	 
	        BillingClient billingClient = this.billingClient;
	 
	        InventoryQueryListener l = new InventoryQueryListener(this, this);
	 
	        BillingClientImpl client = (BillingClientImpl)billingClient;
	        if (!client.isReady()) {
	            l.onSkuDetailsResponse(BillingResults.SERVICE_DISCONNECTED, null);
	            return;
	        }
	        if (TextUtils.isEmpty("inapp")) {
	            BillingLog.warn("BillingClient", "Please fix the input params. SKU type can't be empty.");
	            l.onSkuDetailsResponse(BillingResults.EMPTY_SKU_TYPE, null);
	            return;
	        }
	        ArrayList<SkuEntry> arrayList = new ArrayList<>();
	        for (String skuId : skuList) {
	            // One empty SKU id aborts the whole query with an exception, not just that entry.
	            if (TextUtils.isEmpty(skuId)) {
	                throw new IllegalArgumentException("SKU must be set.");
	            }
	            arrayList.add(new SkuEntry(skuId));
	        }
	        // The SKU details query uses the same 30000 ms timeout and null-means-not-queued rule
	        // as acknowledge.
	        if (client.e(new SkuDetailsQuery(client, "inapp", arrayList, l), 30000L, new SkuDetailsTimeout(l, 0), client.b()) == null) {
	            l.onSkuDetailsResponse(client.d(), null);
	        }
	        return;
	 
		}

	}

	/**
	 * This is set when Play reports the item as already owned (code 7). It relaxes the payload
	 * check once and is cleared after a failed strict check.
	 */
	public boolean alreadyOwned = false;
	
	public void onPurchasesUpdated(BillingResponse result,
			List<Purchase> purchases) {
		// handle errors
		if (purchases == null || purchases.size() != 1) {
			ErrorReporter.instance().report(new ArrayIndexOutOfBoundsException("purchase list length is " + (purchases == null ? null : Integer.valueOf(purchases.size()))));
			return;
		}
		
		Purchase purchase = purchases.get(0);

		ArrayList<String> skus = purchase.getSkus();
		if (skus.size() != 1) {
			ErrorReporter.instance().report(new ArrayIndexOutOfBoundsException("skus list length is " + skus.size()));
			return;
		}
		String sku = skus.get(0);

	    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
	    Bundle bundle = new Bundle();
	    bundle.putParcelableArray("items",
	        new Parcelable[] {
	            BundleUtils.itemBundle("item_id", sku)});
		final int responseCode = result.responseCode;
	    // The analytics event is logged before the response code is handled, so cancellations and
	    // errors are recorded too, with success 0.
	    bundle.putLong("success", (responseCode == 0 ? 1L : 0L));
	    analytics.logEvent("purchase", bundle);

		if (responseCode != 0) {
			// Code 1 returns silently with no dialog. Code 7 falls through and is treated like a
			// purchase, with ownership still to be verified.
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

		// A missing purchaseState defaults to 1. Only 4 is treated as pending.
		int purchaseState = purchase.c.optInt("purchaseState", 1);
		boolean pending = purchaseState == 4;
		if (pending) {
			// use case: pending payment
			new MessageDialog(this, R.string.transaction_pending, Integer.valueOf(responseCode)).show();
			return;
		}

		// The user has just purchased the item

		String upperSku = (sku == null) ? null : sku.toUpperCase(Locale.ITALY);

		if (upperSku == null) {
			if (!isFinishing()) {
				new MessageDialog(this, R.string.product_purchase_not_verified, sku + "-NP").show();
			}
			return;
		}

		boolean verified;
		
		final Product product = productCatalog.products.findByCode(upperSku);
		
		String developerPayload = purchase.getDeveloperPayload();
		
		// With an empty payload only the signature is checked. Otherwise the payload must equal
		// exactly "productcode:<code> v:<version> android_id:<id> tabaccouser:<user>".
		if (developerPayload.isEmpty()) {
			verified = PurchaseVerifier.verify(purchase);
		} else {
			String expectedDeveloperPayload = "productcode:" + product.code + " v:" + product.version + " android_id:" + PurchaseVerifier.androidId + " tabaccouser:" + UserSession.currentUser();
			verified = PurchaseVerifier.verify(purchase) && expectedDeveloperPayload.compareTo(developerPayload) == 0;
		}

		if (!verified) {
			purchase.getDeveloperPayload();
			
			// For items already owned the version and device may differ, so only the code prefix,
			// the android_id tag and the current user are required.
			if (alreadyOwned) {
				developerPayload = purchase.getDeveloperPayload();
				if (developerPayload.isEmpty()) {
					verified = PurchaseVerifier.verify(purchase);
				} else {
					String expectedDeveloperPayload = "productcode:" + product.code + " v:";
					verified = PurchaseVerifier.verify(purchase) && developerPayload.contains(expectedDeveloperPayload) && developerPayload.contains(" android_id:") && developerPayload.contains(" tabaccouser:" + UserSession.currentUser());
				}
			}
			alreadyOwned = false;
		}

		if (!verified) {
			if (!isFinishing()) {
				new MessageDialog(this, R.string.product_purchase_not_verified, sku + "-NV").show();
			}
			return;
		}

		// Verified purchases are passed on as community operation type 5. The callback then
		// completes the purchase.
		final PurchaseRecord record = new PurchaseRecord(purchase, sku, purchaseCache, upperSku);
		
		TabaccoCommunityOperation op = new TabaccoCommunityOperation(5, record, new PurchaseVerificationCallback(this, product, purchase), getApplicationContext());
		op.start();
	}

	public void refreshItem(final Product product) {
		runOnUiThread(new ProductRunnable(this, product, 1));
	}

	public ProductsLoader productCatalog;

	public final BillingDetails purchaseCache = new BillingDetails(0);

	public boolean isBusy = false;

	public boolean isPaused = true;

	public AsyncTask downloadTask;
	
	public boolean setupDone = false;

}
