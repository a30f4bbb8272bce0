// Stand-in for com.android.billingclient.api.BillingClient of the Google Play Billing library
// (com.android.billingclient:billing 4.x, served only on Google Maven, not reachable here).
// It plays the billing service for an unpaid device: the connection succeeds, every queried in-app
// SKU is offered at one fixed price, no purchase is owned, and a purchase flow ends unpurchased
// (USER_CANCELED). Only a test's own call to recordPurchase makes a purchase owned.
// Results are delivered on the main thread, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";

		private SkuType() {
		}
	}

	public static final class BillingResponseCode {
		public static final int SERVICE_TIMEOUT = -3;
		public static final int FEATURE_NOT_SUPPORTED = -2;
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;

		private BillingResponseCode() {
		}
	}

	/** The price every queried in-app SKU is offered at. */
	public static final String OFFERED_PRICE = "€ 4,99";

	/** Purchases owned on this device; only filled by recordPurchase (tests). */
	private static final List<Purchase> ownedPurchases = Collections.synchronizedList(new ArrayList<Purchase>());

	/**
	 * For tests only: makes a purchase owned, so that queryPurchasesAsync returns it. The app never
	 * calls this.
	 */
	public static void recordPurchase(Purchase purchase) {
		ownedPurchases.add(purchase);
	}

	/** For tests only: forgets every recorded purchase. */
	public static void clearPurchases() {
		ownedPurchases.clear();
	}

	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
	private int state = 0;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.purchasesUpdatedListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public boolean isReady() {
		return state == 2;
	}

	/**
	 * This stub never calls onBillingServiceDisconnected; the library calls it when the service
	 * connection is lost.
	 */
	public void startConnection(final BillingClientStateListener listener) {
		if (isReady()) {
			deliver(listener, result(BillingResponseCode.OK, ""));
			return;
		}
		if (state == 1) {
			deliver(listener, result(BillingResponseCode.DEVELOPER_ERROR,
					"Client is already in the process of connecting to billing service."));
			return;
		}
		if (state == 3) {
			deliver(listener, result(BillingResponseCode.DEVELOPER_ERROR,
					"Client was already closed and can't be reused. Please create another instance."));
			return;
		}
		state = 1;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (state != 1)
					return;
				state = 2;
				listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
			}
		});
	}

	public void endConnection() {
		state = 3;
	}

	public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		if (!isReady()) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, ""), null);
				}
			});
			return;
		}
		final List<SkuDetails> details = new ArrayList<>();
		// A subscription query gets OK with an empty list here; the library returns the store's
		// subscription details.
		if (SkuType.INAPP.equals(params.getSkuType())) {
			for (String sku : params.getSkusList()) {
				try {
					JSONObject json = new JSONObject();
					json.put("productId", sku);
					json.put("type", SkuType.INAPP);
					json.put("price", OFFERED_PRICE);
					json.put("price_currency_code", "EUR");
					json.put("title", sku);
					details.add(new SkuDetails(json.toString()));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
			}
		});
	}

	public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
		final boolean ready = isReady();
		final List<Purchase> purchases = new ArrayList<>();
		if (ready && SkuType.INAPP.equals(skuType))
			purchases.addAll(ownedPurchases);
		post(new Runnable() {
			@Override
			public void run() {
				if (!ready)
					listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, ""),
							new ArrayList<Purchase>());
				else
					listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
			}
		});
	}

	/**
	 * Opens no payment screen: the flow ends at once as cancelled by the user. As in the library, a
	 * flow that cannot start also reports its result to the PurchasesUpdatedListener.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!isReady()) {
			BillingResult failure = result(BillingResponseCode.SERVICE_DISCONNECTED, "");
			purchasesUpdatedListener.onPurchasesUpdated(failure, null);
			return failure;
		}
		post(new Runnable() {
			@Override
			public void run() {
				purchasesUpdatedListener.onPurchasesUpdated(
						result(BillingResponseCode.USER_CANCELED, "No payment is made on this device."), null);
			}
		});
		return result(BillingResponseCode.OK, "");
	}

	public void acknowledgePurchase(final AcknowledgePurchaseParams params,
			final AcknowledgePurchaseResponseListener listener) {
		final int code;
		if (!isReady()) {
			code = BillingResponseCode.SERVICE_DISCONNECTED;
		} else {
			int owned = BillingResponseCode.ITEM_NOT_OWNED;
			synchronized (ownedPurchases) {
				for (Purchase purchase : ownedPurchases)
					if (purchase.getPurchaseToken().equals(params.getPurchaseToken()))
						owned = BillingResponseCode.OK;
			}
			code = owned;
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onAcknowledgePurchaseResponse(result(code, ""));
			}
		});
	}

	private void deliver(final BillingClientStateListener listener, final BillingResult result) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingSetupFinished(result);
			}
		});
	}

	private void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	private static BillingResult result(int code, String message) {
		return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
	}

	public static final class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;
		private boolean pendingPurchasesEnabled;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			this.pendingPurchasesEnabled = true;
			return this;
		}

		public BillingClient build() {
			if (context == null)
				throw new IllegalArgumentException("Please provide a valid Context.");
			if (listener == null)
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			if (!pendingPurchasesEnabled)
				throw new IllegalArgumentException("Support for pending purchases must be enabled.");
			return new BillingClient(listener);
		}
	}
}
