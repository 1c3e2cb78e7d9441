/*
 * register and unregister only queue an intent carrying a boolean. onHandleIntent then runs on the
 * IntentService's worker thread, fetches an instance ID token for the sender and calls the
 * matching Server method. The registered flag is stored only when the server answers ok, so a null
 * reply or an error leaves the earlier stored value.
 */
package com.renririx.skijumpmania3.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.server.Response;
import com.renririx.skijumpmania3.server.Server;
import com.renririx.skijumpmania3.tools.Helper;

import java.io.IOException;

/**
 * Gets this install's push token and registers it with the game's server, or unregisters it, off
 * the main thread. The outcome is stored with Settings.storeNotificationsRegistered.
 */
public class NotificationsRegistrationIntentService extends IntentService {
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String EXTRA_REGISTER = "register";

	public NotificationsRegistrationIntentService() {
		super("NotificationsRegistrationIntentService");
	}

	public static void register(Context context) {
		start(context, true);
	}

	public static void unregister(Context context) {
		start(context, false);
	}

	private static void start(Context context, boolean register) {
		Intent intent = new Intent(context, NotificationsRegistrationIntentService.class);
		intent.putExtra(EXTRA_REGISTER, register);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without the extra is treated as a registration.
		boolean register = intent.getBooleanExtra(EXTRA_REGISTER, true);
		try {
			String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			Response response = register ? Server.registerNotifications(token) : Server.unregisterNotifications(token);
			if (response != null && response.isOk()) {
				Settings.storeNotificationsRegistered(this, register);
			}
		} catch (IOException e) {
			Helper.logMessage("push token: " + e);
		}
	}
}
