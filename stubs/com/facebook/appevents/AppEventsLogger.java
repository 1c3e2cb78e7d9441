// Stand-in for the Facebook SDK's AppEventsLogger: there is no events server, so activation logs nothing.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
	private AppEventsLogger() {
	}

	public static void activateApp(Application application) {
	}
}
