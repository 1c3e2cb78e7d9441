// Stand-in for the AppsFlyer SDK's AppsFlyerLib. There is no attribution server, so it tracks
// nothing and never calls a conversion listener.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public final class AppsFlyerLib {
	private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

	private AppsFlyerLib() {
	}

	public static AppsFlyerLib getInstance() {
		return INSTANCE;
	}

	public void startTracking(Application application, String devKey) {
	}

	public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
	}

	public void sendDeepLinkData(Activity activity) {
	}
}
