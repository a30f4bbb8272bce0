// Stand-in for com.android.billingclient.api.SkuDetails of the Google Play Billing library
// (com.android.billingclient:billing 4.x, not served here): the details of one in-app product,
// read from its JSON as the library does.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	private final String originalJson;
	private final JSONObject parsedJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this.originalJson = jsonSkuDetails;
		this.parsedJson = new JSONObject(jsonSkuDetails);
		if (getSku().isEmpty())
			throw new IllegalArgumentException("SKU cannot be empty.");
		if (getType().isEmpty())
			throw new IllegalArgumentException("SkuType cannot be empty.");
	}

	public String getSku() {
		return parsedJson.optString("productId");
	}

	public String getType() {
		return parsedJson.optString("type");
	}

	public String getPrice() {
		return parsedJson.optString("price");
	}

	public String getTitle() {
		return parsedJson.optString("title");
	}

	public String getDescription() {
		return parsedJson.optString("description");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + originalJson;
	}
}
