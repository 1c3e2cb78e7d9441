/*
 * Persists app settings in the default SharedPreferences: up to two saved logins as Gson JSON
 * under "login1" and "login2", the active slot number, music and notification flags, and a
 * generated device id. Every write goes through savePreferences, which commits and then tells
 * BackupManager the data changed. Slot number 0 means no active login, so logout keeps both stored
 * logins and only clears which one is active.
 */
package com.renririx.skijumpmania3;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.renririx.skijumpmania3.server.LoginResponse;
import com.renririx.skijumpmania3.tools.Helper;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class Settings {
	private static final boolean MUSIC_ENABLED_BY_DEFAULT = true;
	private static final boolean NOTIFICATIONS_ENABLED_BY_DEFAULT = true;
	private static final int NO_ACTIVE_LOGIN	 = 0;

	private static SharedPreferences getPreferences(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * commit() writes synchronously on the calling thread; dataChanged() then asks for a backup of
	 * the changed preferences.
	 */
	private static void savePreferences(Context context, Editor editor){
		editor.commit();

		BackupManager bm = new BackupManager(context);
		bm.dataChanged();
	}

	/**
	 * Picks a slot by userId: a login already in slot 1 or 2 is overwritten in place, a new user
	 * takes slot 1 if it is empty, and otherwise replaces slot 2. The chosen slot becomes active
	 * and is returned to the caller.
	 */
	public static int storeLoginSetActive(Context context, LoginResponse login){
		//login to which to store - either 1 or 2
		int loginToStore = 1;

		LoginResponse login1 = getLogin(context, 1);
		LoginResponse login2 = getLogin(context, 2);

		if(login1 != null && login1.userId == login.userId){
			//login already stored - overwrite
			loginToStore = 1;
		}else if(login2 != null && login2.userId == login.userId){
			//login already stored - overwrite
			loginToStore = 2;
		}else if(getLogin(context, 1) == null){
			//use free login 1 
		}else{
			//last fallback - use login 2
			loginToStore = 2;
		}

		storeLogin(context, login, loginToStore);
		storeActiveLoginId(context, loginToStore);

		return loginToStore;
	}

	public static void storeLogin(Context context, LoginResponse login, int loginId){
		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();

		// Each slot is its own key, so storing again for the same slot replaces the whole JSON
		// rather than merging fields.
		editor.putString("login" + loginId, new Gson().toJson(login));


		savePreferences(context, editor);
	}

	public static LoginResponse getLogin(Context context, int loginId){
		SharedPreferences prefs = getPreferences(context);
		// Gson returns null for the empty default, so an unused slot reads as null, which
		// hasStoredLogin and storeLoginSetActive rely on.
		return new Gson().fromJson(prefs.getString("login" + loginId, ""), LoginResponse.class);
	}

	public static boolean hasStoredLogin(Context context){
		return getLogin(context, 1) != null || getLogin(context, 2) != null;
	}

	public static void storeActiveLoginId(Context context, int loginId){
		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();

		editor.putInt("activeLoginId", loginId);

		savePreferences(context, editor);
	}

	public static int getActiveLoginId(Context context){
		SharedPreferences prefs = getPreferences(context);
		return prefs.getInt("activeLoginId", NO_ACTIVE_LOGIN);
	}

	public static LoginResponse getActiveLogin(Context context){
		int activeLoginId = getActiveLoginId(context);

		// Any id above 0 is read as a slot number; 0, the default when nothing was stored, gives
		// no login.
		if(activeLoginId > NO_ACTIVE_LOGIN){
			return getLogin(context, activeLoginId);
		}else{
			return null;
		}
	}

	public static void logout(Context context){
		storeActiveLoginId(context, NO_ACTIVE_LOGIN);
	}

	public static boolean isMusicEnabled(Context context){
		SharedPreferences prefs = getPreferences(context);
		return prefs.getBoolean("musicEnabled", MUSIC_ENABLED_BY_DEFAULT);
	}

	public static void storeMusicEnabled(Context context, boolean enabled){
		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean("musicEnabled", enabled);
		savePreferences(context, editor);
	}

	/**
	 * Two separate keys: this one records that registration happened, while notificationsEnabled
	 * holds the user's choice and defaults to true.
	 */
	public static boolean isNotificationsRegistered(Context context){
		SharedPreferences prefs = getPreferences(context);
		return prefs.getBoolean("notificationsRegistered", false);
	}

	public static void storeNotificationsRegistered(Context context, boolean registered){
		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean("notificationsRegistered", registered);
		savePreferences(context, editor);
	}

	public static boolean hasUserEnabledNotifications(Context context){
		SharedPreferences prefs = getPreferences(context);
		return prefs.getBoolean("notificationsEnabled", NOTIFICATIONS_ENABLED_BY_DEFAULT);
	}

	public static void storeUserEnabledNotifications(Context context, boolean enabled){
		SharedPreferences prefs = getPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean("notificationsEnabled", enabled);
		savePreferences(context, editor);
	}

	public static String getDeviceId(Context context){	
		SharedPreferences prefs = getPreferences(context);

		// The id is computed once and cached, so later calls return the stored value even if
		// ANDROID_ID changes.
		String deviceId = prefs.getString("deviceId", null);

		if(Helper.nullOrEmpty(deviceId)){
			deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			Helper.logMessage("android_id: " + deviceId);

			//this fixed Android id is treated as missing, so a random id is generated instead
			if("9774d56d682e549c".equals(deviceId)){
				deviceId = null;
			}

			// A usable ANDROID_ID yields a name-based UUID that is the same for the same input; a
			// null or empty one yields a random UUID.
			deviceId = getUUID(deviceId).toString();

			Editor editor = prefs.edit();
			editor.putString("deviceId", deviceId);
			savePreferences(context, editor);
		}

		return deviceId;
	}
	
	private static UUID getUUID(String secureId){
		try {
			if(!Helper.nullOrEmpty(secureId)) {
				return UUID.nameUUIDFromBytes(secureId.getBytes("utf8"));
			}
			else {
				return UUID.randomUUID();
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the Java platform, so this only turns the checked
			// exception into an unchecked one.
			throw new RuntimeException(e);
		}
	}
}
