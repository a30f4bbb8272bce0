package app.billing;

import com.evmerex.tabaccomapp.community.UserSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The obfuscated account id handed to the Play purchase flow: a one-way hash of the logged-in
 * user, so that Play can tell users apart without learning who they are.
 */
public final class BillingAccount {

	private BillingAccount() {
	}

	/** SHA-256 of the lower-cased login id, as 64 hex digits (the most Play accepts). */
	public static String getAccountId() {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Lower-casing with a fixed locale keeps the id independent of the device language, so
			// one login in any letter case always gives the same hash.
			byte[] hash = digest.digest(UserSession.getLoginId().toLowerCase(Locale.ITALY).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Each byte becomes two hex digits: 32 bytes give 64 characters.
				hex.append(String.format(Locale.US, "%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
