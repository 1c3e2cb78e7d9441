/*
 * Static helpers used across the app: logging under one tag, toasts, opening an address in another
 * app, reading the device's total memory and a sleep that keeps the thread's interrupt status.
 */
package com.renririx.skijumpmania3.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class Helper {
	private static final String TAG = "SkiJumpMania3";

	public static void logMessage(String message) {
		Log.d(TAG, message);
	}

	public static boolean nullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Shown as a toast only in a debuggable build; otherwise only logged.
	 */
	public static void debugToast(Context context, String message) {
		logMessage(message);
		// The flag comes from the installed app's info, so a non-debuggable build only logs the
		// message.
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	public static void toast(Context context, int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}

	public static void browseURL(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets this be called with a non-activity context such as the application;
		// startActivity throws ActivityNotFoundException when no app can open the address.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The device's total memory in bytes.
	 */
	public static long getTotalMem(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.totalMem;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The sleep ends early without throwing, and the interrupt flag is set again so the
			// calling thread can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}
}
