// Stand-in for com.android.billingclient.api.Purchase of the Google Play Billing library
// (com.android.billingclient:billing 4.x, not served here): one purchase, read from the purchase JSON
// and its signature as the library does.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Unlike the library's Purchase, which equals another with the same JSON and signature, this stub
 * keeps Object's identity equals and hashCode.
 */
public class Purchase {

	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;

		private PurchaseState() {
		}
	}

	private final String originalJson;
	private final String signature;
	private final JSONObject parsedJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.parsedJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getOrderId() {
		return parsedJson.optString("orderId");
	}

	public long getPurchaseTime() {
		return parsedJson.optLong("purchaseTime");
	}

	public String getDeveloperPayload() {
		return parsedJson.optString("developerPayload");
	}

	public String getPurchaseToken() {
		return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
	}

	/** The raw state 4 of the purchase JSON is PENDING; any other raw value is PURCHASED. */
	public int getPurchaseState() {
		switch (parsedJson.optInt("purchaseState", PurchaseState.PURCHASED)) {
			case 4:
				return PurchaseState.PENDING;
			default:
				return PurchaseState.PURCHASED;
		}
	}

	public boolean isAcknowledged() {
		return parsedJson.optBoolean("acknowledged", true);
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<>();
		if (parsedJson.has("productIds")) {
			JSONArray ids = parsedJson.optJSONArray("productIds");
			if (ids != null)
				for (int i = 0; i < ids.length(); i++)
					skus.add(ids.optString(i));
		} else if (parsedJson.has("productId")) {
			skus.add(parsedJson.optString("productId"));
		}
		return skus;
	}

	@Override
	public String toString() {
		return "Purchase. Json: " + originalJson;
	}
}
