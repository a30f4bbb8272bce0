package com.evmerex.tabaccomapp.community;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.text.SimpleDateFormat;
import java.util.Date;

import billing.BillingDetails;

/**
 * Stores information about a purchase.
 * It is parcelable so it can be passed in a Bundle.
 */
public class PurchaseRecord implements Parcelable
{
	/**
	 * One shared instance. SimpleDateFormat keeps internal state, so calls from different threads
	 * must not overlap.
	 */
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public final Date purchaseDate;
	public final float price;
	public final String orderId; // The order id of the purchase.
	public final String developerPayload;

	public PurchaseRecord(Purchase purchase, String sku, BillingDetails billingHelper, String developerPayload)
	{
		this.purchaseDate = new Date(purchase.getPurchaseTime());
		final String priceStr = billingHelper.getSkuDetails(sku).getPrice();
		if(priceStr.startsWith("€"))
		{ // The price starts with the symbol.
			// Keeps digits, comma and dot, then turns the comma into a dot. For example, "€ 1,99"
			// becomes "1,99", then "1.99", then 1.99f.
			price = Float.parseFloat(priceStr.replaceAll("[^0-9,.]", "").replace(",", "."));
		}
		else if(priceStr.endsWith("€"))
		{ // The price ends with the symbol.
			price = Float.parseFloat(priceStr.replaceAll("[^0-9,.]", "").replace(",", "."));
		}
		else
		{ // Unknown currency; separator can be anything.
			Log.e("unparsable price", priceStr);
			// A price without the euro sign is recorded as 0, not rejected.
			price = 0.0f;
		}
		// The test SKU gets a fixed order id, so orderId is non-empty for it.
		if(sku.equals("android.test.purchased"))
		{ // Order Id is not generated for test purchases.
			this.orderId = "1.1"; // To make it non-empty
		}
		else
		{
			this.orderId = purchase.getOrderId();
		}
		this.developerPayload = developerPayload;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// writeToParcel and the Parcel constructor must keep the same field order: date, price,
		// orderId, payload.
		dest.writeLong(purchaseDate.getTime());
		dest.writeFloat(price);
		dest.writeString(orderId);
		dest.writeString(developerPayload);
	}

	public PurchaseRecord(Parcel source)
	{
		this.purchaseDate = new Date(source.readLong());
		this.price = source.readFloat();
		this.orderId = source.readString();
		this.developerPayload = source.readString();
	}

	public static final Parcelable.Creator<PurchaseRecord> CREATOR = new Parcelable.Creator() // Recreates instances from a Parcel.
	{
		@Override
		public Object createFromParcel(Parcel in)
		{
			return new PurchaseRecord(in);
		}
		@Override
		public Object[] newArray(int size)
		{
			return new PurchaseRecord[size];
		}
	};
}
