package billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of what Play Billing told this screen: the details of the queried SKUs and the owned
 * purchases, both keyed by SKU.
 */
public class BillingDetails {

	public final Map<String, SkuDetails> skuDetails = new HashMap<>();

	public final Map<String, Purchase> purchases = new HashMap<>();

	/**
	 * The int argument is not used; both maps start empty.
	 */
	public BillingDetails(int unused) {
	}

	/** Null when the SKU's details were never queried. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
