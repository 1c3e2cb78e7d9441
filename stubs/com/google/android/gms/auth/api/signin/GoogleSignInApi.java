// Stand-in for Google Play services' GoogleSignInApi. getSignInIntent gives an Intent for Google's
// sign-in screen (package "com.google.android.gms"), which the app starts for a result. That screen's
// result data carries the ID token in the String extra "idToken"; getSignInResultFromIntent reads it.
// A token gives a successful result; no token, or null data (user cancelled), gives a failed one
// with no account.
package com.google.android.gms.auth.api.signin;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {
	public Intent getSignInIntent(GoogleApiClient client) {
		return new Intent().setComponent(new ComponentName("com.google.android.gms", "com.google.android.gms.auth.api.signin.SignIn"));
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String token = data == null ? null : data.getStringExtra("idToken");
		return new GoogleSignInResult(TextUtils.isEmpty(token) ? null : new GoogleSignInAccount(token));
	}
}
