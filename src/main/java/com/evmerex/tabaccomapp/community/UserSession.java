package com.evmerex.tabaccomapp.community;

import android.content.Context;
import android.content.SharedPreferences;

import preferences.PreferenceStore;

import callbacks.LoginOperationCallback;

import reporting.ErrorReporter;

/**
 * This class keeps track of login information.
 */
public final class UserSession
{
	public static boolean loggedIn;
	public static String username = "";
	public static String password = "";
	public static String fallbackName = ""; // Shown when there is no username.
	public static String email = "";
	public static String name = "";
	public static String surname = "";

	/**
	 * Called when the login request has completed.
	 * Stores the user data, saves it and calls the callback.
	 * @param context The system's context.
	 * @param callback To be notified of the result.
	 * @param result The result of the login request.
	 * @param userInfo The user data, used when the result is OK.
	 */
	public static void onLoginFinished(Context context, LoginCallback callback, TabaccoCommunityOperation.CommunityResultCode result, Object userInfo)
	{
		// On any other result, the username and password set by login() stay in place. loggedIn
		// stays false.
		if(result == TabaccoCommunityOperation.CommunityResultCode.OK)
		{
			TabaccoCommunityOperation.UserInfo userData = (TabaccoCommunityOperation.UserInfo) userInfo;
			UserSession.username = userData.username;
			UserSession.email = userData.email;
			UserSession.name = userData.nome;
			UserSession.surname = userData.cognome;
			UserSession.loggedIn = true;
		}
		// Runs for every result, so the reporter's user id is updated even after a failed login.
		ErrorReporter.getInstance().setUserId(UserSession.getLoginId());
		// Failed attempts are persisted too, including loggedIn = false.
		UserSession.save(context);
		callback.onResult(result);
	}

	/**
	 * Logs in with the given username and password.
	 * @param context The system's context.
	 * @param usr The username; null is stored as an empty string.
	 * @param pwd The password; null is stored as an empty string.
	 * @param displayName An alternative textual representation of the user; null is stored as an empty string.
	 * @param callback To be notified of the result of the request.
	 * @return The started TabaccoCommunityOperation.
	 */
	public static TabaccoCommunityOperation login (Context context, String usr, String pwd, String displayName, LoginCallback callback)
	{
		fallbackName = (displayName == null ? "" : displayName);
		username = (usr == null ? "" : usr);
		password = (pwd == null ? "" : pwd);
		// Stays false until onLoginFinished receives OK.
		loggedIn = false;

		final TabaccoCommunityOperation tabaccoCommunityOperation = new TabaccoCommunityOperation(TabaccoCommunityOperation.OPERATION_LOGIN, null, new LoginOperationCallback(context, callback), context);
		tabaccoCommunityOperation.execute();
		return tabaccoCommunityOperation;
	}

	/**
	 * Tells who is logged in.
	 * @return The email of the logged in user if available, otherwise the username.
	 */
	public static String getLoginId()
	{
		// Email is preferred. An empty email falls back to the username.
		return email.isEmpty() ? username : email;
	}

	/**
	 * @return The username, if present; otherwise the fallback name.
	 */
	public static String getDisplayName()
	{
		// An empty username makes the fallback name the display name.
		if(username.length() < 1)
		{
			return fallbackName;
		}
		else
		{
			return username;
		}
	}
	/**
	* Reads the saved user information.
	* @param contx The system's context.
	* @return The user login status found in the saved preferences.
	*/
	public static boolean restore(Context contx)
	{
		final SharedPreferences config = contx.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		@SuppressWarnings("PointlessBooleanExpression")
		final PreferenceStore prefs = new PreferenceStore(contx, config);
		// If a read throws, the fields read before it keep their new values and the rest keep
		// their old ones.
		try
		{
			UserSession.loggedIn = (prefs.getBoolean("LoggedIn", false) == true);
			UserSession.username = prefs.getString("Username", "");
			UserSession.password = prefs.getString("Password", "");
			UserSession.email = prefs.getString("Email", "");
			UserSession.name = prefs.getString("Name", "");
			UserSession.surname = prefs.getString("Surname", "");
			// This key must match the one save() uses for fallbackName.
			UserSession.fallbackName = prefs.getString("", "");
		}
		catch(RuntimeException e)
		{
			ErrorReporter.getInstance().report(e);
		}
		return loggedIn;
	}

	/**
	 * Saves the user information.
	 *
	 * @param contx The system's context.
	 */
	public static void save(Context contx)
	{
		SharedPreferences config = contx.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		final PreferenceStore prefs = new PreferenceStore(contx, config);
		// commit() writes synchronously, so the data is on disk when save() returns.
		prefs.edit()
				.putString("Username", UserSession.username)
				.putString("Password", UserSession.password)
				.putBoolean("LoggedIn", UserSession.loggedIn)
				.putString("Email", UserSession.email)
				.putString("Name", UserSession.name)
				.putString("Surname", UserSession.surname)
				.putString("", UserSession.fallbackName)
				.commit();
	}

	/**
	 * Receives the result of a login.
	 */
	public interface LoginCallback
	{
		public void onResult(TabaccoCommunityOperation.CommunityResultCode result);
	}
}
