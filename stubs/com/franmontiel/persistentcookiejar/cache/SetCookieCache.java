// Stands in for com.franmontiel.persistentcookiejar.cache.SetCookieCache (PersistentCookieJar, JitPack
// only, not served here): the in-memory cookie set of PersistentCookieJar.
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;

/**
 * Keeps one cookie per name, domain, path, secure and host-only flag; a newer cookie with the same
 * identity replaces the older one.
 */
public class SetCookieCache implements Iterable<Cookie> {
	private final List<Cookie> cookies = new ArrayList<>();

	public synchronized void addAll(Collection<Cookie> newCookies) {
		for (Cookie cookie : newCookies) {
			Iterator<Cookie> it = cookies.iterator();
			while (it.hasNext()) {
				if (sameIdentity(it.next(), cookie)) it.remove();
			}
			cookies.add(cookie);
		}
	}

	/** Iterates over a copy, so the caller may remove expired cookies through the iterator. */
	@Override
	public synchronized Iterator<Cookie> iterator() {
		final Iterator<Cookie> copy = new ArrayList<>(cookies).iterator();
		return new Iterator<Cookie>() {
			private Cookie current;

			@Override
			public boolean hasNext() {
				return copy.hasNext();
			}

			@Override
			public Cookie next() {
				current = copy.next();
				return current;
			}

			@Override
			public void remove() {
				synchronized (SetCookieCache.this) {
					cookies.remove(current);
				}
			}
		};
	}

	static boolean sameIdentity(Cookie a, Cookie b) {
		return a.name().equals(b.name()) && a.domain().equals(b.domain()) && a.path().equals(b.path())
				&& a.secure() == b.secure() && a.hostOnly() == b.hostOnly();
	}
}
