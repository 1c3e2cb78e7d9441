package com.renririx.skijumpmania3.tools;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler that shares its cookies with android.webkit.CookieManager, so the web
 * view and the app's HTTP requests use the same session.
 */
public class WebkitCookieManagerProxy extends CookieManager {

	public WebkitCookieManagerProxy(CookieStore store, CookiePolicy policy) {
		super(store, policy);
	}

	/** Stores each Set-Cookie / Set-Cookie2 value of a reply in the web view's cookies too. */
	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		super.put(uri, responseHeaders);
		android.webkit.CookieManager webkit = android.webkit.CookieManager.getInstance();
		for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
			String key = e.getKey();
			if (e.getValue() != null && ("Set-Cookie".equalsIgnoreCase(key) || "Set-Cookie2".equalsIgnoreCase(key))) {
				for (String value : e.getValue()) {
					webkit.setCookie(uri.toString(), value);
				}
			}
		}
	}

	/** The web view's cookies for uri, or this manager's own when the web view has none. */
	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		String cookie = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
		if (cookie == null || cookie.isEmpty()) {
			return super.get(uri, requestHeaders);
		}
		return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
	}
}
