/*
 * Checks rules that need no screen: how Settings places logins in two slots and keeps a device id,
 * how SkijumpApplication.getCampaign cuts the campaign out of the attribution, and how Languages
 * maps device locales and the player's language. Logins are built locally by login and withLang,
 * and serverLanguage runs the lookup against a context whose configuration carries a given locale.
 * Each test relies on AppTestBase clearing currentLogin and setting the campaign before it runs.
 */
package com.renririx.skijumpmania3;

import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;

import com.renririx.skijumpmania3.server.LoginResponse;

import org.junit.Test;

import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppTestBase {
	/**
	 * A bare LoginResponse with only an id and a name set; the slot test shows that the same
	 * userId keeps its slot even when the name changes.
	 */
	private static LoginResponse login(long userId, String name) {
		LoginResponse login = new LoginResponse();
		login.userId = userId;
		login.name = name;
		return login;
	}

	/**
	 * Id 1 and the name are filler: the language tests set this as currentLogin and vary only
	 * lang, which may also be empty or null.
	 */
	private static LoginResponse withLang(String lang) {
		LoginResponse login = login(1, "p");
		login.lang = lang;
		return login;
	}

	/**
	 * The app's configuration is copied, so its own resources keep their locale, and only the copy
	 * gets the locale under test.
	 */
	private String serverLanguage(Locale locale) {
		Configuration config = new Configuration(app.getResources().getConfiguration());
		config.setLocale(locale);
		return Languages.getDefaultLanguageForServer(app.createConfigurationContext(config));
	}

	@Test
	public void twoLoginSlots() {
		// Slots fill in order, and the asserted return value is the slot used: the first player
		// gets 1 and a new player gets 2.
		assertEquals(1, Settings.storeLoginSetActive(app, login(10, "a")));
		assertEquals(2, Settings.storeLoginSetActive(app, login(20, "b")));
		// The same player keeps its slot, with its new data, and becomes active.
		assertEquals(1, Settings.storeLoginSetActive(app, login(10, "a2")));
		assertEquals("a2", Settings.getActiveLogin(app).name);
		// A third player replaces slot 2.
		assertEquals(2, Settings.storeLoginSetActive(app, login(30, "c")));
		assertEquals(10, Settings.getLogin(app, 1).userId);
		assertEquals(30, Settings.getActiveLogin(app).userId);
		// Slot 1 emptied (as the accounts screen leaves it): slot 2's player still keeps slot 2.
		Settings.storeLogin(app, null, 1);
		assertEquals(2, Settings.storeLoginSetActive(app, login(30, "c2")));
		assertNull(Settings.getLogin(app, 1));
		assertEquals(1, Settings.storeLoginSetActive(app, login(10, "a3")));
		// Logout keeps both and clears the active one.
		Settings.logout(app);
		assertNull(Settings.getActiveLogin(app));
		assertTrue(Settings.hasStoredLogin(app));
		assertEquals(30, Settings.getLogin(app, 2).userId);
	}

	@Test
	public void deviceIdIsMadeOnceAndKept() throws Exception {
		// The id is a name-based UUID of ANDROID_ID's UTF-8 bytes, so "a1b2c3" always yields the
		// same id.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "a1b2c3");
		String id = Settings.getDeviceId(app);
		assertEquals(UUID.nameUUIDFromBytes("a1b2c3".getBytes("utf8")).toString(), id);
		// A later ANDROID_ID change has no effect, so the first id must be stored rather than
		// worked out again.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "d4e5f6");
		assertEquals(id, Settings.getDeviceId(app));

		// The well-known shared Android id is not used: a random id is made instead.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		// The stored id was cleared just above; without that the kept id would come back and this
		// case would go untested.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "9774d56d682e549c");
		String random = Settings.getDeviceId(app);
		assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes("utf8")).toString(), random);
		// The random id is stored as well, so a second call returns it instead of making another.
		assertEquals(random, Settings.getDeviceId(app));
	}

	@Test
	public void campaignIsCutFromTheAttribution() {
		// Pairs of attribution and expected campaign: null gives empty, a value without a dash is
		// kept whole, summer-a42_x_y gives 42, a-b-c77 gives 77, a value ending in a dash is kept
		// whole and short-a gives empty.
		String[][] cases = {
				{null, ""}, {"plain", "plain"}, {"summer-a42_x_y", "42"}, {"a-b-c77", "77"},
				{"trailing-", "trailing-"}, {"short-a", ""}};
		for (String[] c : cases) {
			SkijumpApplication.campaign = c[0];
			// The input doubles as the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], SkijumpApplication.getCampaign());
		}
	}

	@Test
	public void defaultServerLanguageFromTheDeviceLocale() {
		// Only the language counts: Brazilian Portuguese, Chilean Spanish and Austrian German map
		// to bare codes, nb maps to no and an unknown language falls back to en.
		assertEquals("pt", serverLanguage(new Locale("pt", "BR")));
		assertEquals("es", serverLanguage(new Locale("es", "CL")));
		assertEquals("de", serverLanguage(new Locale("de", "AT")));
		assertEquals("no", serverLanguage(new Locale("nb", "NO")));
		assertEquals("en", serverLanguage(new Locale("xx", "YY")));
	}

	@Test
	public void appLocaleAndSelectionFollowThePlayersLanguage() {
		// With no current login the device's default locale is used and the first entry is
		// selected.
		assertEquals(Locale.getDefault(), Languages.getAppLocale());
		assertEquals(0, Languages.getCurrentSelection());

		// The server's no maps back to the nb locale and to nb's index in LANGUAGES, the reverse
		// of the mapping checked above.
		SkijumpApplication.currentLogin = withLang("no");
		assertEquals(new Locale("nb"), Languages.getAppLocale());
		assertEquals(Languages.LANGUAGES.indexOf("nb"), Languages.getCurrentSelection());

		SkijumpApplication.currentLogin = withLang("de");
		assertEquals(new Locale("de"), Languages.getAppLocale());
		// LANGUAGES_STR is indexed like LANGUAGES, so the selection picks the display name.
		assertEquals("Deutsch", Languages.LANGUAGES_STR.get(Languages.getCurrentSelection()));

		SkijumpApplication.currentLogin = withLang("pt");
		assertEquals(new Locale("pt"), Languages.getAppLocale());

		// Unknown, empty and null languages all give en and selection 0, unlike the no-login case,
		// which keeps the device default.
		for (String unknown : new String[]{"xx", "", null}) {
			SkijumpApplication.currentLogin = withLang(unknown);
			assertEquals(new Locale("en"), Languages.getAppLocale());
			assertEquals(0, Languages.getCurrentSelection());
		}
	}
}
