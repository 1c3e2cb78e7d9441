// Stand-in for the Facebook SDK's CallbackManager: passes the Facebook login screen's result
// (request code 64206) to the callback registered through LoginManager. That result's data:
//   RESULT_OK with String extra "access_token"  -> onSuccess, and the token becomes current;
//   String extra "error" (the message), with "error_type" = "authorization"
//       -> onError(FacebookAuthorizationException), otherwise onError(FacebookException);
//   RESULT_CANCELED without "error"             -> onCancel;
//   anything else                               -> onError(FacebookException).
// onActivityResult returns false for other request codes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.concurrent.atomic.AtomicReference;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	final class Factory {
		private Factory() {
		}

		public static CallbackManager create() {
			return new LoginCallbackManager();
		}
	}
}

/** Holds the callback that LoginManager.registerCallback sets. */
final class LoginCallbackManager extends AtomicReference<FacebookCallback<LoginResult>> implements CallbackManager {
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 64206) return false;
		String token = data == null ? null : data.getStringExtra("access_token");
		String error = data == null ? null : data.getStringExtra("error");
		AccessToken accessToken = null;
		if (error == null && resultCode == Activity.RESULT_OK && token != null) {
			accessToken = new AccessToken(token);
			AccessToken.setCurrentAccessToken(accessToken);
		}
		FacebookCallback<LoginResult> callback = get();
		if (callback == null) return true;
		if (accessToken != null) {
			callback.onSuccess(new LoginResult(accessToken));
		} else if (error == null && resultCode == Activity.RESULT_CANCELED) {
			callback.onCancel();
		} else if (error != null && "authorization".equals(data.getStringExtra("error_type"))) {
			callback.onError(new FacebookAuthorizationException(error));
		} else {
			callback.onError(new FacebookException(error != null ? error : "Login failed"));
		}
		return true;
	}
}
