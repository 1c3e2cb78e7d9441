/*
 * Tests the login screen against the local game server. logIn fills the name and the password and
 * taps login, and facebook taps the Facebook button and returns a result as if from the screen it
 * opened. A success finishes the screen with code 1000 and starts the game; assertOpensGame waits
 * for that, since the request runs in the background. The tests cover opening from the welcome
 * screen, a double tap sending one request, a lost connection, a Facebook token reaching the
 * server, and Facebook errors.
 */
package com.renririx.skijumpmania3.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.renririx.skijumpmania3.AppTestBase;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.SkijumpApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {
	private static View root(Activity activity) {
		return activity.findViewById(android.R.id.content);
	}

	private static void logIn(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.login_text)).setText(name);
		((EditText) login.findViewById(R.id.password_text)).setText(password);
		click(root(login), R.string.login);
	}

	private static void assertOpensGame(LoginActivity login) {
		waitFor(login::isFinishing);
		assertEquals(GameActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		// 1000 is the success code that the welcome and accounts screens act on.
		assertEquals(1000, shadowOf(login).getResultCode());
	}

	@Test
	public void passwordLoginOpensGameAndClosesWelcome() {
		long id = server.addPlayer("Anna", "anna@example.org", "secret");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		click(root(welcome), R.string.sign_in);
		Intent loginIntent = nextStarted(welcome);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		logIn(login, "Anna", "secret");
		assertOpensGame(login);
		assertEquals(id, SkijumpApplication.currentLogin.userId);
		assertEquals(id, Settings.getActiveLogin(app).userId);
		// The login's result is passed to the welcome screen, which then finishes, so it does not
		// stay under the game.
		shadowOf(welcome).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void wrongPasswordOnceEvenIfTappedTwiceAndOffline() {
		server.addPlayer("Bert", "bert@example.org", "secret");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "Bert", "wrong");
		// A second tap comes while the first request runs; the count below shows that only one
		// request reached the server.
		click(root(login), R.string.login);
		waitForDialog(app.getString(R.string.bad_login));
		assertEquals(1, server.requests("login").stream().filter(r -> "Bert".equals(r.params.get("login"))).count());
		// 0 makes the next login fail like a lost connection, which shows no_internet.
		server.failNext("login", 0);
		logIn(login, "Bert", "secret");
		waitForDialog(app.getString(R.string.no_internet));
		assertNull(SkijumpApplication.currentLogin);
	}

	/** Taps the Facebook button and answers Facebook's screen with the given result. */
	private static void facebook(LoginActivity login, int resultCode, Intent data) {
		click(root(login), R.string.fb_login);
		Intent katana = nextStarted(login);
		assertEquals("com.facebook.katana", katana.getComponent().getPackageName());
		shadowOf(login).receiveResult(katana, resultCode, data);
	}

	@Test
	public void facebookTokenSignsInThroughServer() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		facebook(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token-1"));
		assertOpensGame(login);
		// The server keeps the token it got, which shows the app passed the Facebook token on
		// unchanged.
		assertEquals("fb-token-1", server.player(SkijumpApplication.currentLogin.userId).fbToken);
	}

	@Test
	public void facebookRefusedErrorOrAuthorizationError() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An authorization error with a current token: logged out, no message.
		AccessToken.setCurrentAccessToken(new AccessToken("old"));
		// An authorization error clears the current token and shows no message.
		facebook(login, Activity.RESULT_CANCELED,
				new Intent().putExtra("error", "denied").putExtra("error_type", "authorization"));
		assertNull(AccessToken.getCurrentAccessToken());
		assertNull(dialog());
		// Another provider error.
		facebook(login, Activity.RESULT_CANCELED, new Intent().putExtra("error", "broken"));
		waitForDialog(app.getString(R.string.fb_no_connected));
		dialog().dismiss();
		// The server refuses the token.
		server.failNext("fbLogin", 1);
		facebook(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token-2"));
		waitForDialog(app.getString(R.string.fb_no_connected));
		assertNull(SkijumpApplication.currentLogin);
	}
}
