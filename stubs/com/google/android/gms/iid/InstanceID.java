// Stand-in for Google Play services' InstanceID: hands out one push token per install, made at
// random on first use and kept in the SharedPreferences file "gms_instance_id" (key "token").
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("gms_instance_id", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	/** The same token whatever the arguments. */
	public String getToken(String authorizedEntity, String scope) throws IOException {
		synchronized (InstanceID.class) {
			String token = prefs.getString("token", null);
			if (token == null) {
				token = UUID.randomUUID().toString();
				prefs.edit().putString("token", token).commit();
			}
			return token;
		}
	}
}
