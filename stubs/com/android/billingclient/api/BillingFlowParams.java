// Stand-in for com.android.billingclient.api.BillingFlowParams of the Google Play Billing library
// (com.android.billingclient:billing 4.x, not served here).
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {

	private ArrayList<SkuDetails> skuDetailsList;
	private String obfuscatedAccountId;

	public ArrayList<SkuDetails> getSkuDetailsList() {
		return skuDetailsList;
	}

	public String getObfuscatedAccountId() {
		return obfuscatedAccountId;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Only two setters; the library also sets a profile id and subscription update.
	 */
	public static class Builder {
		private final ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
		private String obfuscatedAccountId;

		private Builder() {
		}

		public Builder setSkuDetails(SkuDetails skuDetails) {
			skuDetailsList.clear();
			skuDetailsList.add(skuDetails);
			return this;
		}

		public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
			this.obfuscatedAccountId = obfuscatedAccountId;
			return this;
		}

		public BillingFlowParams build() {
			if (skuDetailsList.isEmpty())
				throw new IllegalArgumentException("SkuDetails must be provided.");
			for (SkuDetails details : skuDetailsList)
				if (details == null)
					throw new IllegalArgumentException("SKU cannot be null.");
			BillingFlowParams params = new BillingFlowParams();
			params.skuDetailsList = new ArrayList<>(skuDetailsList);
			params.obfuscatedAccountId = obfuscatedAccountId;
			return params;
		}
	}
}
