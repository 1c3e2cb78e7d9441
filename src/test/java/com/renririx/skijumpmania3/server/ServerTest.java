/*
 * Tests of the `Server` client's static calls against the game server, checking both the answers
 * and the player state stored on the server. They cover device login, login by name or e-mail and
 * password, the password-reset limit, and changes bound to the session's player. Also covered are
 * campaign and language on creation, and the session cookie being placed in the WebView cookie
 * store. Names and e-mails get random suffixes because `server` and its players are shared by
 * every test.
 */
package com.renririx.skijumpmania3.server;

import android.webkit.CookieManager;

import com.renririx.skijumpmania3.AppTestBase;
import com.renririx.skijumpmania3.BL;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.SkijumpApplication;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServerTest extends AppTestBase {
	private static String unique() {
		// The first 8 characters of a random UUID keep names and e-mails distinct from players
		// made by other tests.
		return UUID.randomUUID().toString().substring(0, 8);
	}

	private static GameServer.Request last(String name) {
		// Returns the newest request with this name; with no such request the `get` throws.
		List<GameServer.Request> list = server.requests(name);
		return list.get(list.size() - 1);
	}

	@Test
	public void createdPlayerSignsInAgainOnTheSameDeviceOnly() {
		String device = Settings.getDeviceId(app);
		LoginResponse created = Server.createUser(device, "", "en");
		assertTrue(created.isOk());
		// A device-created player gets the device id followed by "@devicelogin.example" as its
		// e-mail.
		assertEquals(device + "@devicelogin.example", created.email);

		LoginResponse again = Server.loginIfExist(device, created.userId);
		assertTrue(again.isOk());
		assertEquals(created.userId, again.userId);
		assertEquals(created.name, again.name);

		// The same player id from a different device is refused with error 1.
		LoginResponse elsewhere = Server.loginIfExist("other-" + unique(), created.userId);
		assertFalse(elsewhere.isOk());
		assertEquals(1, elsewhere.error);
	}

	@Test
	public void loginChecksNameOrEmailAndPassword() {
		String name = "jumper" + unique();
		long id = server.addPlayer(name, name + "@mail.example", "secret");
		String device = Settings.getDeviceId(app);

		LoginResponse byName = Server.login(device, name, "secret");
		assertTrue(byName.isOk());
		assertEquals(id, byName.userId);
		assertEquals(name, byName.name);
		// The e-mail signs in to the same player as the name.
		assertEquals(id, Server.login(device, name + "@mail.example", "secret").userId);

		LoginResponse wrong = Server.login(device, name, "guess");
		assertFalse(wrong.isOk());
		assertEquals(1, wrong.error);

		// No answer from the server reads as null, which the screens show as no_internet.
		server.failNext("login", 0);
		assertNull(Server.login(device, name, "secret"));
	}

	@Test
	public void forgotPasswordSentThenRefusedWithin30Minutes() {
		String email = "forgot" + unique() + "@mail.example";
		server.addPlayer("forgot" + unique(), email, "pw");

		assertTrue(Server.resetPassword(email).isOk());
		// An immediate second reset for the same e-mail is refused with error 2.
		Response again = Server.resetPassword(email);
		assertFalse(again.isOk());
		assertEquals(2, again.error);

		Response unknown = Server.resetPassword("nobody" + unique() + "@mail.example");
		assertFalse(unknown.isOk());
		// An unknown e-mail also fails, but not with 2, so that code marks only a repeated
		// request.
		assertFalse(unknown.error == 2);
	}

	@Test
	public void languageAndSoundChangeTheSessionsPlayer() {
		LoginResponse me = signIn();
		GameServer.Player player = server.player(me.userId);
		// A new player starts with audio 1, which one toggle turns to 0.
		assertEquals(1, player.audio);

		assertTrue(Server.changeLanguage("de").isOk());
		assertEquals("de", player.lang);
		assertTrue(Server.toggleSoundEnabled().isOk());
		assertEquals(0, player.audio);

		// After logout the session no longer names the player.
		assertTrue(Server.logout().isOk());
		// After logout the session names no player, so the change fails with 3 and the stored
		// language stays "de".
		assertEquals(3, Server.changeLanguage("fr").error);
		assertEquals("de", player.lang);
	}

	@Test
	public void campaignAndLanguageReachTheServer() {
		// The campaign is read from a static field, and the test expects the server to store only
		// "42" from this value.
		SkijumpApplication.campaign = "summer-a42_x";
		String device = Settings.getDeviceId(app);
		LoginResponse created = Server.createUser(device, "google-token", "pl");

		GameServer.Player player = server.player(created.userId);
		assertEquals("42", player.campaign);
		assertEquals("pl", player.lang);
		assertEquals("google-token", player.googleToken);
		assertTrue(player.devices.contains(device));

		Server.loginIfExist(device, created.userId);
		assertEquals("42", last("loginIfExist").params.get("campaign"));
	}

	@Test
	public void sessionCookieReachesTheWebViewForTheGamesAddress() {
		CookieManager webkit = CookieManager.getInstance();
		LoginResponse first = Server.createUser(Settings.getDeviceId(app), "", "en");
		// Creating a player must put the session cookie into the WebView cookie store for the home
		// page's address.
		String cookie = webkit.getCookie(BL.HOME_PAGE_URL);
		assertTrue(cookie, cookie != null && cookie.startsWith(GameServer.SESSION_COOKIE + "="));

		// That cookie is the first player's session: put back after another sign-in, it is what
		// the next API call (and the game page) carries.
		Server.createUser(Settings.getDeviceId(app), "", "en");
		webkit.setCookie(BL.GAME_URL, cookie);
		Server.changeLanguage("it");
		// The request is attributed to the first player, whose cookie was put back, not to the
		// player created last.
		assertEquals(Long.valueOf(first.userId), last("changeLanguage").playerId);
	}
}
