// Stand-in for the Facebook SDK's LoginManager. A login starts Facebook's login screen
// (package "com.facebook.katana", String-list extra "permissions") for request code 64206; its
// result reaches the registered callback through CallbackManager (extra keys listed there).
package com.facebook.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public final class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	/** Replaces the callback earlier registered with the same manager. */
	@SuppressWarnings("unchecked")
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		((AtomicReference<FacebookCallback<LoginResult>>) callbackManager).set(callback);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent().setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.Login"));
		intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
		activity.startActivityForResult(intent, 64206);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
