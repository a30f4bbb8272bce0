// Stands in for com.facebook.AccessToken (Facebook Login SDK, a sign-in service not served here).
// No Facebook sign-in runs, so there is never a current token.
package com.facebook;

public final class AccessToken {
	private final String userId;
	private final long expires;

	AccessToken(String userId, long expires) {
		this.userId = userId;
		this.expires = expires;
	}

	/** @return the token of the signed-in Facebook user: always null, since no sign-in takes place. */
	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expires;
	}
}
