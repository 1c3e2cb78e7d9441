// Stand-in for the Facebook SDK's GraphRequest, for "me" requests only. It answers from its access
// token alone: {"id": a number derived from the token}. It knows no other field (so no email).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collections;

public final class GraphRequest {
	private final AccessToken token;
	private final GraphJSONObjectCallback callback;

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	/** Requested fields change nothing: the stand-in knows only the id. */
	public void setParameters(Bundle parameters) {
	}

	/** Answers on the main Looper. */
	public void executeAsync() {
		final String id = Long.toString(token.getToken().hashCode() & 0xffffffffL);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(new JSONObject(Collections.singletonMap("id", id)), new GraphResponse());
			}
		});
	}
}
