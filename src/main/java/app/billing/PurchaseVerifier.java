package app.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by Google Play with the app's licence key (RSA, SHA1withRSA
 * over the purchase JSON), as the In-app Billing samples do.
 */
public final class PurchaseVerifier {

	/**
	 * The app's Base64 encoded RSA public licence key from the Play Console. It is not in the
	 * source, so no purchase verifies until it is set here.
	 */
	public static final String BASE64_PUBLIC_KEY = "";

	/** Settings.Secure.ANDROID_ID of this device, set by BillingActivity; part of the developer payload. */
	public static String androidId;

	private PurchaseVerifier() {
	}

	/**
	 * True only when the purchase JSON matches its signature under the licence key; any missing
	 * input or crypto or Base64 error gives false and a log entry, never an exception.
	 */
	public static boolean verify(Purchase purchase) {
		String signedData = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		// An empty key, JSON or signature is rejected here rather than left to fail in the
		// decoder.
		if (TextUtils.isEmpty(BASE64_PUBLIC_KEY) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e("PurchaseVerifier", "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT);
			// The key is expected as an X.509 SubjectPublicKeyInfo encoding.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes());
			// The signature arrives Base64 encoded, like the key.
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.e("PurchaseVerifier", "Signature verification failed.");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException
				| IllegalArgumentException e) {
			Log.e("PurchaseVerifier", "Purchase verification failed.", e);
			return false;
		}
	}
}
