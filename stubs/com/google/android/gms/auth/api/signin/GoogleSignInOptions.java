// Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for. The stand-in's
// sign-in screen is driven by its result data, so the options carry nothing.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	private GoogleSignInOptions() {
	}

	public static final class Builder {
		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestScopes(Scope scope) {
			return this;
		}

		public Builder requestEmail() {
			return this;
		}

		public Builder requestIdToken(String serverClientId) {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
