// Stands in for com.facebook.FacebookException (Facebook Login SDK, a sign-in service not served here).
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
