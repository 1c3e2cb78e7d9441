// Stand-in for the Fyber SDK's RewardedVideoRequester. Each request is answered on the main Looper:
// onAdAvailable with an Intent for the ad screen (component "com.fyber" /
// "com.fyber.ads.videos.RewardedVideoActivity"), or onAdNotAvailable(REWARDED_VIDEO) after a test
// called setAdAvailable(false). The ad screen's result is the caller's to deliver.
package com.fyber.requesters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.AdFormat;

public final class RewardedVideoRequester {
	private static volatile boolean adAvailable = true;
	private final RequestCallback callback;

	private RewardedVideoRequester(RequestCallback callback) {
		this.callback = callback;
	}

	public static RewardedVideoRequester create(RequestCallback callback) {
		return new RewardedVideoRequester(callback);
	}

	/** Only tests call this: whether later requests find an ad (true until set). */
	public static void setAdAvailable(boolean available) {
		adAvailable = available;
	}

	public void request(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adAvailable) {
					callback.onAdAvailable(new Intent().setComponent(
							new ComponentName("com.fyber", "com.fyber.ads.videos.RewardedVideoActivity")));
				} else {
					callback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
				}
			}
		});
	}
}
