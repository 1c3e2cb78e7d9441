/*
 * main runs on the host and Phone runs inside Robolectric's simulated device, in the same process.
 * main starts GameServer and publishes its url() in the property BL reads. It then runs Phone
 * through JUnitCore and turns the outcome into the exit code. Phone finds the app's launcher
 * activity through the package manager, drives it through its lifecycle, lets the main looper run,
 * and walks the resulting view trees.
 */
package com.renririx.skijumpmania3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import gameserver.GameServer;

/**
 * The host's part: starts the game's server stand-in on 127.0.0.1, points the app at it, and has
 * Robolectric create the app and launch its launcher screen as a phone would, then prints what the
 * screen shows once the splash time has passed.
 */
public class Start {
	public static void main(String[] args) throws Exception {
		GameServer server = GameServer.start(0);
		// This must happen before anything loads BL, because GAME_URL reads this property only
		// once, when BL is initialised; set later, the app would keep its default address.
		System.setProperty("skijumpmania3.server", server.url());
		Result result = JUnitCore.runClasses(Phone.class);
		// Only failures are printed here; a passing run shows only what Phone itself wrote.
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		server.stop();
		// The exit status is 0 only when every test in Phone passed, so a script can tell success
		// from failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Phone {
		@Test
		public void launch() throws ClassNotFoundException {
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// The launcher intent names its component only by class name, so the class is loaded
			// by reflection; asSubclass throws ClassCastException if it is not an Activity.
			Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() takes the activity through create, start and resume and makes it visible, so
			// its view tree exists before it is printed.
			Activity screen = Robolectric.buildActivity(launcherClass, launcher).setup().get();
			// Runs main-looper tasks due within the next two seconds of simulated time, such as a
			// delayed splash step; screen still refers to the launcher activity instance.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
			// getLatestDialog returns the most recently created dialog or null, and only one still
			// showing is printed.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog:");
				print(dialog.getWindow().getDecorView());
			}
		}

		private static void print(View view) {
			// A view that is not VISIBLE is skipped together with its whole subtree.
			if (view.getVisibility() != View.VISIBLE) return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
