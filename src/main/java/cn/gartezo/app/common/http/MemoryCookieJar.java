/*
 * Keeps OkHttp cookies in memory only. A cookie from a response replaces any stored one with the
 * same name, domain and path, and each request gets the stored cookies matching its URL. Every
 * list access in these methods is synchronized on the jar.
 */
package cn.gartezo.app.common.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class MemoryCookieJar implements CookieJar {
	public final List<Cookie> cookies = new ArrayList<>();

	@Override
	public final void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		synchronized (this) {
			for (Cookie cookie : cookies) {
				removeMatching(cookie);
				// Expired cookies are not stored, so a server expiring a cookie just removes the
				// old copy.
				if (cookie.expiresAt() > System.currentTimeMillis()) {
					this.cookies.add(cookie);
				}
			}
		}
	}

	private void removeMatching(Cookie newCookie) {
		for (Iterator<Cookie> it = this.cookies.iterator(); it.hasNext();) {
			Cookie old = it.next();
			if (old.name().equals(newCookie.name()) && old.domain().equals(newCookie.domain())
					&& old.path().equals(newCookie.path())) {
				it.remove();
			}
		}
	}

	@Override
	public final List<Cookie> loadForRequest(HttpUrl url) {
		synchronized (this) {
			// A new list is built on each call, so the caller never holds the stored list.
			List<Cookie> filteredCookies = new ArrayList<>();
			for (Cookie cookie : cookies) {
				if (cookie.matches(url)) {
					filteredCookies.add(cookie);
				}
			}
			return filteredCookies;
		}
	}

	/**
	 * Returns the first cookie with this name, whatever its domain or path, or null if there is
	 * none.
	 */
	public final Cookie getCookie(String name) {
		synchronized (this) {
			for (Cookie cookie : cookies) {
				if (cookie.name().equals(name)) {
					return cookie;
				}
			}
			return null;
		}
	}

	public final void saveToken(final String token) {
		// The host comes from the gartezo.server URL when that is set; setting it with domain()
		// lets the cookie match subdomains too, and with no expiry it stays until replaced.
		Cookie tokenCookie = new Cookie.Builder()
				.domain(System.getProperty("gartezo.server") != null ? HttpUrl.get(System.getProperty("gartezo.server")).host() : "teamclub.example")
				.name("token")
				.value(token)
				.build();
		synchronized (this) {
			removeMatching(tokenCookie);
			cookies.add(tokenCookie);
		}
	}
}
