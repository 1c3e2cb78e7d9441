package com.renririx.skijumpmania3;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.renririx.skijumpmania3.activities.GameActivity;
import com.renririx.skijumpmania3.server.LoginResponse;
import com.renririx.skijumpmania3.server.Server;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every Robolectric test extends this: the game's server stand-in runs on 127.0.0.1 and the app's
 * setting points at it before BL is first read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final GameServer server = startServer();

	private static GameServer startServer() {
		GameServer gameServer;
		try {
			gameServer = GameServer.start(0);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		System.setProperty("skijumpmania3.server", gameServer.url());
		return gameServer;
	}

	protected Application app;
	/** Every media player the app makes, in order. */
	protected final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void resetAppState() {
		app = RuntimeEnvironment.getApplication();
		SkijumpApplication.currentLogin = null;
		// A known campaign spares the login check its wait for the attribution data.
		SkijumpApplication.campaign = "";
		// As on a phone with the Play Store, the billing helper's bind reaches the store's service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()),
				Robolectric.setupService(InAppBillingService.class).onBind(null));
		// Robolectric's player needs to know a track to prepare it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** The game screen, started as GameActivity.start starts it, once its start-up has run. */
	protected ActivityController<GameActivity> startGame() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
				new Intent(app, GameActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The game page's web view, the first child of main_content. */
	protected static WebView webView(GameActivity game) {
		return (WebView) ((ViewGroup) game.findViewById(R.id.main_content)).getChildAt(0);
	}

	/** Clicks the visible view under root whose text is the given string. */
	protected static void click(View root, int textId) {
		String text = root.getContext().getString(textId);
		View view = find(root, text);
		if (view == null) fail("no view with text " + text);
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The dialog now showing, or null. */
	protected static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Runs the main looper until the condition holds, letting background tasks finish. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The message of the dialog now showing, or null. */
	protected static String dialogText() {
		Dialog dialog = dialog();
		if (dialog == null) return null;
		TextView message = (TextView) dialog.findViewById(R.id.message_text);
		return message == null ? null : message.getText().toString();
	}

	protected static void waitForDialog(String text) {
		waitFor(() -> text.equals(dialogText()));
	}

	/** The next screen that the activity started, or null. */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A new player on the server, signed in on this device as the active login. */
	protected LoginResponse signIn() {
		LoginResponse login = Server.createUser(Settings.getDeviceId(app), "", "en");
		Settings.storeLoginSetActive(app, login);
		SkijumpApplication.currentLogin = login;
		return login;
	}
}
