/*
 * Drives AccountsActivity, the screen that lists the two stored login slots, against the local
 * game server. The tests fill the slots through signIn, server logins and
 * Settings.storeLoginSetActive, then clear currentLogin so that the screen opens with no active
 * player. They check what each slot shows, that tapping a slot signs in and opens the game, how a
 * refusal and a lost connection are reported, how leaving empties slots, and which message each
 * dialog extra picks.
 */
package com.renririx.skijumpmania3.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renririx.skijumpmania3.AppTestBase;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.SkijumpApplication;
import com.renririx.skijumpmania3.server.LoginResponse;
import com.renririx.skijumpmania3.server.Server;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsActivityTest extends AppTestBase {
	/**
	 * A null dialog leaves the extra out, which, as the last test shows, brings the sign-out
	 * message rather than no dialog.
	 */
	private AccountsActivity open(String dialog) {
		Intent intent = new Intent(app, AccountsActivity.class);
		if (dialog != null) intent.putExtra("dialog", dialog);
		return Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
	}

	private static String text(AccountsActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsBothAccountsAndOpensTheTappedOne() {
		// signIn fills slot 1 with a device player; the web player logged in next takes slot 2 and
		// becomes active.
		LoginResponse device = signIn();
		server.addPlayer("Dora", "dora@example.org", "secret");
		LoginResponse web = Server.login(Settings.getDeviceId(app), "Dora", "secret");
		Settings.storeLoginSetActive(app, web);
		// Cleared so the screen starts with no active player; tapping a slot has to set it again.
		SkijumpApplication.currentLogin = null;
		AccountsActivity screen = open(AccountsActivity.DIALOG_NONE);
		assertEquals(device.name, text(screen, R.id.account1_title));
		assertEquals("1", text(screen, R.id.account1_level));
		// A device account shows its id after a hash, where a web account shows its source and its
		// e-mail.
		assertEquals("#" + device.userId, text(screen, R.id.account1_mail));
		assertEquals("Dora", text(screen, R.id.account2_title));
		assertEquals("Web \u2013 dora@example.org", text(screen, R.id.account2_mail));
		ImageView avatar = screen.findViewById(R.id.account2_image);
		// The avatar view's tag must hold the web login's avatar URL in its model field, read by
		// reflection; waitFor then lets the image arrive.
		assertEquals(Server.getAvatarUrl(web), ReflectionHelpers.getField(avatar.getTag(), "model"));
		waitFor(() -> avatar.getDrawable() != null);
		screen.findViewById(R.id.account1_layout).performClick();
		// Signing in runs in the background, so the test waits for the screen to finish before it
		// checks the game intent, the current login and active slot 1.
		waitFor(screen::isFinishing);
		assertEquals(GameActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		assertEquals(device.userId, SkijumpApplication.currentLogin.userId);
		assertEquals(1, Settings.getActiveLoginId(app));
	}

	@Test
	public void refusedOrOfflineAccountStaysHere() {
		signIn();
		SkijumpApplication.currentLogin = null;
		AccountsActivity screen = open(AccountsActivity.DIALOG_NONE);
		// failNext's second argument picks the failure: with 1 the screen shows enter_fail, with 0
		// it shows no_internet.
		server.failNext("loginIfExist", 1);
		screen.findViewById(R.id.account1_layout).performClick();
		waitForDialog(app.getString(R.string.enter_fail));
		server.failNext("loginIfExist", 0);
		screen.findViewById(R.id.account1_layout).performClick();
		waitForDialog(app.getString(R.string.no_internet));
		// Neither failure may leave a current login behind.
		assertNull(SkijumpApplication.currentLogin);
	}

	/**
	 * Leaving asks for confirmation first; the yes button is searched in the dialog's own window,
	 * not under the screen's content.
	 */
	private static void leave(AccountsActivity screen) {
		click(screen.findViewById(android.R.id.content), R.string.leave);
		assertEquals(screen.getString(R.string.disconnect_conf), dialogText());
		click(dialog().getWindow().getDecorView(), R.string.yes);
	}

	@Test
	public void leaveEmptiesSlotsThenWelcomeOpens() {
		signIn();
		LoginResponse fb = Server.fbLogin(Settings.getDeviceId(app), "fb-acc-token");
		Settings.storeLoginSetActive(app, fb);
		SkijumpApplication.currentLogin = null;
		AccountsActivity screen = open(AccountsActivity.DIALOG_NONE);
		// A Facebook login in slot 2 shows FB and the player's Facebook name.
		assertEquals("FB \u2013 " + fb.fbName, text(screen, R.id.account2_mail));
		leave(screen);
		// The first leave empties slot 1, hides its row and shows the add button.
		assertNull(Settings.getLogin(app, 1));
		assertEquals(View.GONE, screen.findViewById(R.id.account1_layout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.add_button).getVisibility());
		// With both slots empty, the second leave closes the screen and opens the welcome screen
		// with skipSplash set.
		leave(screen);
		assertTrue(screen.isFinishing());
		Intent welcome = nextStarted(screen);
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertTrue(welcome.getBooleanExtra("skipSplash", false));
	}

	@Test
	public void addOpensLoginWhoseSuccessClosesAccounts() {
		signIn();
		AccountsActivity screen = open(AccountsActivity.DIALOG_NONE);
		click(screen.findViewById(android.R.id.content), R.string.add_account);
		Intent login = nextStarted(screen);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// 1000 is the code that LoginActivity sets on success, as LoginActivityTest asserts;
		// receiving it closes this screen.
		shadowOf(screen).receiveResult(login, 1000, null); // LoginActivity's success result
		assertTrue(screen.isFinishing());
	}

	@Test
	public void dialogExtraChoosesTheMessage() {
		signIn();
		// DIALOG_NONE shows no dialog, DIALOG_TIMEOUT shows no_internet and a missing extra shows
		// sign_out.
		open(AccountsActivity.DIALOG_NONE);
		assertNull(dialog());
		open(AccountsActivity.DIALOG_TIMEOUT);
		assertEquals(app.getString(R.string.no_internet), dialogText());
		open(null);
		assertEquals(app.getString(R.string.sign_out), dialogText());
	}
}
