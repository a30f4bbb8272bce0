// Stands in for com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
// (PersistentCookieJar, JitPack only, not served here): keeps the persistent cookies in the
// SharedPreferences file "CookiePersistence".
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * One preference per cookie: the key names the cookie's origin and identity, the value is the cookie
 * in Set-Cookie form, parsed back against its origin when loaded.
 */
public class SharedPrefsCookiePersistor {
	private final SharedPreferences sharedPreferences;

	public SharedPrefsCookiePersistor(Context context) {
		this.sharedPreferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
	}

	public List<Cookie> loadAll() {
		List<Cookie> cookies = new ArrayList<>();
		for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
			if (!(entry.getValue() instanceof String)) continue;
			String key = entry.getKey();
			int separator = key.indexOf('|');
			HttpUrl origin = separator > 0 ? HttpUrl.parse(key.substring(0, separator)) : null;
			Cookie cookie = origin == null ? null : Cookie.parse(origin, (String) entry.getValue());
			if (cookie != null) cookies.add(cookie);
		}
		return cookies;
	}

	public void saveAll(Collection<Cookie> cookies) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (Cookie cookie : cookies) {
			// The library stores an encoded SerializableCookie here, not Set-Cookie text, so
			// entries it wrote fail to parse in loadAll and are dropped.
			editor.putString(createCookieKey(cookie), cookie.toString());
		}
		editor.apply();
	}

	public void removeAll(Collection<Cookie> cookies) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (Cookie cookie : cookies) {
			editor.remove(createCookieKey(cookie));
		}
		editor.apply();
	}

	private static String createCookieKey(Cookie cookie) {
		return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
	}
}
