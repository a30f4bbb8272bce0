package pricing;

import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.catalog.ProductInfoActivity;

/**
 * Shows the Play price of the product on the buy button, and its Play title and description;
 * posted to the UI thread.
 */
public final class PriceUpdater implements Runnable {
	public final ProductInfoActivity activity;
	public final SkuDetails skuDetails;
	public final int kind;

	public PriceUpdater(ProductInfoActivity activity, SkuDetails skuDetails, int kind) {
		this.activity = activity;
		this.skuDetails = skuDetails;
		this.kind = kind;
	}

	@Override
	public void run() {
		// This sets views, so it must run on the UI thread. The Play price string is shown exactly
		// as Play formats it.
		activity.buyButton.setText(skuDetails.getPrice());
		((TextView) activity.findViewById(R.id.textViewProductTitle)).setText(skuDetails.getTitle());
		((TextView) activity.findViewById(R.id.textViewProductDescription)).setText(skuDetails.getDescription());
	}
}
