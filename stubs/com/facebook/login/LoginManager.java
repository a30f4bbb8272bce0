// Stands in for com.facebook.login.LoginManager (Facebook Login SDK, a sign-in service not served here).
package com.facebook.login;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	/** Nothing to sign out of: no Facebook session is ever opened here. */
	public void logOut() {
	}
}
