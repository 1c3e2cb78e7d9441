// Stand-in for the Facebook SDK's AccessToken. A successful login makes its token the current one;
// LoginManager.logOut clears it. It is kept in memory only.
package com.facebook;

public final class AccessToken {
	private static volatile AccessToken current;
	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}
}
