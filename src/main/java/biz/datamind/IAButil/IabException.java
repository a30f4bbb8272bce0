package biz.datamind.IAButil;

import com.android.billingclient.api.BillingResult;

/**
 * Exception carrying the billing result of a failed In-app Billing operation.
 */
public class IabException extends Exception {

	private static final long serialVersionUID = 1L;

	public final BillingResult result;

	public IabException(BillingResult result) {
		// The message is the result's string form, or "null" for a null result.
		super(String.valueOf(result));
		this.result = result;
	}
}
