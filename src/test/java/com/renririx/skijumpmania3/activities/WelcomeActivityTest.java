package com.renririx.skijumpmania3.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.renririx.skijumpmania3.AppTestBase;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.SkijumpApplication;
import com.renririx.skijumpmania3.server.LoginResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestBase {
	/**
	 * The screen reads the device's total memory from the activity manager's memory info, which
	 * this sets through its shadow.
	 */
	private void setTotalMem(long bytes) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = bytes;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	private WelcomeActivity launch() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	private static void passSplash() {
		// Advancing the looper clock by two seconds runs the delayed step that ends the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void firstStartShowsSplashThenSignInChoices() {
		// 2L << 30 is 2 GiB, enough memory for the screen to show no warning dialog.
		setTotalMem(2L << 30);
		WelcomeActivity welcome = launch();
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.splash).getVisibility());
		passSplash();
		assertEquals(View.GONE, welcome.findViewById(R.id.splash).getVisibility());
		assertTrue(welcome.findViewById(R.id.button_im_new).isShown());
		assertTrue(welcome.findViewById(R.id.button_sign_in).isShown());
		assertNull(dialogText());
	}

	@Test
	public void lowMemoryWarningContinueClosesIt() {
		// 512L << 20 is 512 MiB, low enough for the screen to show the low-memory warning after
		// the splash.
		setTotalMem(512L << 20);
		WelcomeActivity welcome = launch();
		passSplash();
		assertEquals(app.getString(R.string.low_memory_warning), dialogText());
		click(dialog().getWindow().getDecorView(), R.string.app_continue);
		assertNull(dialogText());
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void lowMemoryWarningExitClosesScreen() {
		setTotalMem(512L << 20);
		WelcomeActivity welcome = launch();
		passSplash();
		click(dialog().getWindow().getDecorView(), R.string.app_exit);
		assertTrue(welcome.isFinishing());
	}

	/** Taps "I'm new" and returns the Google sign-in screen it started. */
	private static Intent tapImNew(WelcomeActivity welcome) {
		click(welcome.findViewById(android.R.id.content), R.string.im_new);
		Intent google = nextStarted(welcome);
		assertEquals("com.google.android.gms", google.getComponent().getPackageName());
		return google;
	}

	private static void assertOpensGame(WelcomeActivity welcome) {
		waitFor(welcome::isFinishing);
		assertEquals(GameActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}

	@Test
	public void imNewCreatesPlayerWithGoogleTokenAndOpensGame() {
		WelcomeActivity welcome = launch();
		passSplash();
		// The Google sign-in screen's result carries the token in the `idToken` extra, which the
		// server must store for the new player.
		shadowOf(welcome).receiveResult(tapImNew(welcome), Activity.RESULT_OK, new Intent().putExtra("idToken", "g-token"));
		assertOpensGame(welcome);
		LoginResponse login = SkijumpApplication.currentLogin;
		assertEquals("g-token", server.player(login.userId).googleToken);
		assertEquals(login.userId, Settings.getActiveLogin(app).userId);
	}

	@Test
	public void imNewRefusedOfflineOrWithoutToken() {
		WelcomeActivity welcome = launch();
		passSplash();
		// A creation error (5) shows `create_fail` and no answer (0) shows `no_internet`; in both
		// cases the screen stays.
		server.failNext("createUser", 5);
		shadowOf(welcome).receiveResult(tapImNew(welcome), Activity.RESULT_OK, new Intent().putExtra("idToken", "t"));
		waitForDialog(app.getString(R.string.create_fail));
		server.failNext("createUser", 0);
		shadowOf(welcome).receiveResult(tapImNew(welcome), Activity.RESULT_OK, new Intent().putExtra("idToken", "t"));
		waitForDialog(app.getString(R.string.no_internet));
		// No token from Google: the player is still made, with an empty token.
		shadowOf(welcome).receiveResult(tapImNew(welcome), Activity.RESULT_CANCELED, new Intent());
		assertOpensGame(welcome);
		assertEquals("", server.player(SkijumpApplication.currentLogin.userId).googleToken);
		assertEquals(SkijumpApplication.currentLogin.userId, Settings.getActiveLogin(app).userId);
	}

	/** A stored active login as left by an earlier run of the app. */
	private LoginResponse storedLogin() {
		LoginResponse login = signIn();
		// Clearing the in-memory login leaves only the stored one, as after a fresh start of the
		// app.
		SkijumpApplication.currentLogin = null;
		return login;
	}

	@Test
	public void storedLoginIsCheckedThenOpensGame() {
		LoginResponse login = storedLogin();
		// The request log is shared, so the count is taken before launch and exactly one more
		// check is expected.
		int checks = server.requests("loginIfExist").size();
		WelcomeActivity welcome = launch();
		passSplash();
		assertOpensGame(welcome);
		assertEquals(checks + 1, server.requests("loginIfExist").size());
		assertEquals(login.userId, SkijumpApplication.currentLogin.userId);
	}

	@Test
	public void storedLoginRefusedOfflineOrInactive() {
		storedLogin();
		// Refused: with the login still stored, the screen goes on to the accounts screen.
		server.failNext("loginIfExist", 1);
		WelcomeActivity welcome = launch();
		passSplash();
		waitFor(welcome::isFinishing);
		Intent next = nextStarted(welcome);
		assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
		assertNull(next.getStringExtra("dialog")); // so the accounts screen says sign_out
		assertNull(SkijumpApplication.currentLogin);
		// No reply: the retry dialog; retry checks again.
		server.failNext("loginIfExist", 0);
		welcome = launch();
		passSplash();
		waitForDialog(app.getString(R.string.no_internet));
		click(dialog().getWindow().getDecorView(), R.string.btn_retry);
		assertOpensGame(welcome);
		// Stored logins, none active: straight to the accounts screen after the splash.
		Settings.logout(app);
		SkijumpApplication.currentLogin = null;
		welcome = launch();
		passSplash();
		next = nextStarted(welcome);
		assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("none", next.getStringExtra("dialog"));
		// Back during the splash: the screen goes and no other screen follows it.
		ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
		left.get().onBackPressed();
		// The screen is destroyed before the splash ends, so passing the splash time afterwards
		// must start nothing.
		left.pause().stop().destroy();
		passSplash();
		assertNull(nextStarted(left.get()));
	}

	@Test
	public void notificationDataIsTracked() {
		HashMap<String, String> data = new HashMap<>();
		// The id carries `nanoTime`, so the match cannot hit a tracked request left in the shared
		// log by another test.
		data.put("notificationId", "n-" + System.nanoTime());
		Robolectric.buildActivity(WelcomeActivity.class,
				new Intent(app, WelcomeActivity.class).putExtra("notifData", data)).setup();
		waitFor(() -> server.requests("trackNotification").stream()
				.anyMatch(r -> data.get("notificationId").equals(r.params.get("notificationId"))));
	}
}
