// Stand-in for the Facebook SDK's FacebookAuthorizationException: Facebook refused the login.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
