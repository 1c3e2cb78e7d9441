/*
 * Robolectric tests of the settings screen reached through the game screen's settings button. They
 * check that it shows stored values without sending anything, and that the sound toggle changes
 * the player's audio on the server and in the current login only when the request succeeds.
 * Further tests cover the music toggle playing or stopping the game track and the notification
 * toggle driving push (un)registration through `NotificationsRegistrationIntentService`. Also
 * covered are the language pick restarting the screen, the links and buttons, and signing out.
 * `openSettings` stores `login` and the exact intent the game used, and `reopen` rebuilds the
 * screen from that intent, so it must run first.
 */
package com.renririx.skijumpmania3.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.iid.InstanceID;
import com.renririx.skijumpmania3.AppTestBase;
import com.renririx.skijumpmania3.BL;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.SkijumpApplication;
import com.renririx.skijumpmania3.notifications.NotificationsRegistrationIntentService;
import com.renririx.skijumpmania3.server.LoginResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestBase {
	private LoginResponse login;
	private Intent settingsIntent;

	/** Signs in, opens the game screen and taps its settings button; returns the settings screen. */
	private SettingsActivity openSettings() {
		login = signIn();
		GameActivity game = startGame().get();
		click(game.getWindow().getDecorView(), R.string.settings);
		// The intent is taken as the game started it, so `reopen` and the restart check in the
		// language test use the same action, data and extras.
		settingsIntent = shadowOf(game).getNextStartedActivityForResult().intent;
		return reopen();
	}

	private SettingsActivity reopen() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		// Idling lets work the screen posted during setup finish before any view is read.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/** The next start of the registration service, skipping the store's bind; or null. */
	private Intent nextRegistration() {
		// Each call to `getNextStartedService` consumes one started service, so starts that are
		// not the registration service are dropped and a later call only sees newer starts.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (new ComponentName(app, NotificationsRegistrationIntentService.class).equals(i.getComponent())) return i;
		}
		return null;
	}

	/** Runs the started registration service as Android runs an IntentService. */
	private void runRegistrationService() {
		// Creating, handling the intent and destroying the service in this order mirrors one run
		// of an IntentService; the intent comes from `nextRegistration`.
		Robolectric.buildIntentService(NotificationsRegistrationIntentService.class, nextRegistration())
				.create().handleIntent().destroy();
	}

	private long requestsOfPlayer(String name) {
		// The server's request log is shared by all tests, so only requests carrying this player's
		// id are counted; `equals` on a null `playerId` yields false instead of throwing.
		return server.requests(name).stream().filter(r -> Long.valueOf(login.userId).equals(r.playerId)).count();
	}

	@Test
	public void showsIdTogglesAndLanguageAsStoredAndSendsNothing() {
		Settings.storeMusicEnabled(app, false);
		Settings.storeNotificationsRegistered(app, true); // notifications on (by default) and registered
		List<Runnable> tasks = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		SettingsActivity settings = openSettings();
		assertEquals("ID # " + login.userId, ((TextView) settings.findViewById(R.id.playerIdTextView)).getText().toString());
		assertTrue(((ToggleButton) settings.findViewById(R.id.sound_toggle)).isChecked());
		assertFalse(((ToggleButton) settings.findViewById(R.id.music_toggle)).isChecked());
		assertTrue(((ToggleButton) settings.findViewById(R.id.notification_toggle)).isChecked());
		assertEquals("English", ((Spinner) settings.findViewById(R.id.language_spinner)).getSelectedItem());
		assertEquals(Collections.emptyList(), tasks);
		assertNull(nextRegistration());
	}

	@Test
	public void withoutLoginSettingsClose() {
		assertTrue(Robolectric.buildActivity(SettingsActivity.class).setup().get().isFinishing());
	}

	@Test
	public void soundToggleFlipsAudioOnServerAndLoginOnlyOnSuccess() {
		// Async tasks run at once, so each click's server request completes before the looper is
		// idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.sound_toggle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A new player starts with audio 1, so one successful toggle leaves 0 both on the server
		// and in the current login.
		assertEquals(0, server.player(login.userId).audio);
		assertEquals(0, SkijumpApplication.currentLogin.audio);
		server.failNext("toggleSound", 3);
		settings.findViewById(R.id.sound_toggle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, requestsOfPlayer("toggleSound"));
		assertEquals(0, server.player(login.userId).audio);
		assertEquals(0, SkijumpApplication.currentLogin.audio);
	}

	@Test
	public void musicToggleStoresAndStopsOrPlaysGameTrack() {
		SettingsActivity settings = openSettings();
		// The last media player created is the game track started while the game screen was open.
		ShadowMediaPlayer playing = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
		settings.findViewById(R.id.music_toggle).performClick();
		assertFalse(Settings.isMusicEnabled(app));
		assertEquals(ShadowMediaPlayer.State.END, playing.getState());
		settings.findViewById(R.id.music_toggle).performClick();
		assertTrue(Settings.isMusicEnabled(app));
		// Turning music off ended the old player, so turning it back on creates a new one, which
		// must play the game track.
		playing = players.get(players.size() - 1);
		assertEquals(R.raw.game, playing.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
	}

	@Test
	public void gameStartRegistersForPushAndToggleUnregistersAndRegisters() throws Exception {
		SettingsActivity settings = openSettings();
		String token = InstanceID.getInstance(app).getToken("", ""); // this install's push token
		// This is the player's own set, read again after every step, so each registration run
		// shows up in it.
		Set<String> tokens = server.player(login.userId).pushTokens;
		runRegistrationService(); // started by the game screen
		assertTrue(Settings.isNotificationsRegistered(app));
		assertEquals(Collections.singleton(token), tokens);

		// Turning notifications off only stores the choice; the unregistering happens when the
		// registration service runs next.
		settings.findViewById(R.id.notification_toggle).performClick();
		assertFalse(Settings.hasUserEnabledNotifications(app));
		runRegistrationService();
		assertFalse(Settings.isNotificationsRegistered(app));
		assertTrue(tokens.isEmpty());

		settings.findViewById(R.id.notification_toggle).performClick();
		assertTrue(Settings.hasUserEnabledNotifications(app));
		runRegistrationService();
		assertTrue(Settings.isNotificationsRegistered(app));
		assertEquals(Collections.singleton(token), tokens);
	}

	@Test
	public void userLanguagePickChangesLanguageAndRestartsScreen() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SettingsActivity settings = openSettings();
		settings.onUserInteraction(); // the touch that opens the list
		((Spinner) settings.findViewById(R.id.language_spinner)).setSelection(3); // Deutsch
		// Idling lets the language request and the restart finish before the server, the login and
		// the screen are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("de", server.player(login.userId).lang);
		assertEquals("de", SkijumpApplication.currentLogin.lang);
		assertTrue(settings.isFinishing());
		Intent restart = nextStarted(settings);
		// `filterEquals` compares action, data, type, class and categories but not extras, so this
		// checks the restart targets the same settings screen.
		assertTrue(restart.filterEquals(settingsIntent));
		settings = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
		// The rebuilt screen uses the German locale, and its spinner shows the new language as
		// selected.
		assertEquals("de", settings.getResources().getConfiguration().locale.getLanguage());
		assertEquals("Deutsch", ((Spinner) settings.findViewById(R.id.language_spinner)).getSelectedItem());
	}

	@Test
	public void linksOpenBrowserAndButtonsEndWithTheirResults() {
		SettingsActivity settings = openSettings();
		click(settings.getWindow().getDecorView(), R.string.privacy);
		assertBrowser(BL.PRIVACY_URL, nextStarted(settings));
		click(settings.getWindow().getDecorView(), R.string.conditions);
		assertBrowser(BL.LICENSE_URL, nextStarted(settings));

		click(settings.getWindow().getDecorView(), R.string.additional_settings);
		assertTrue(settings.isFinishing());
		// The additional-settings button finishes the screen with result code 1003; the close
		// button below ends it with 1004.
		assertEquals(1003, shadowOf(settings).getResultCode());

		// The screen above is finishing, so a fresh one is built from the same intent for the
		// close button.
		settings = reopen();
		((ViewGroup) settings.findViewById(R.id.playerIdTextView).getParent()).getChildAt(0).performClick(); // X
		assertTrue(settings.isFinishing());
		assertEquals(1004, shadowOf(settings).getResultCode());
	}

	private static void assertBrowser(String url, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void accountsSignsOutOnServerAndLocallyEvenWithoutReply() {
		SettingsActivity settings = openSettings();
		// The logout request gets no reply, yet the screen must still clear the current and the
		// stored login and finish with 1001.
		server.failNext("logout", 0);
		click(settings.getWindow().getDecorView(), R.string.accounts);
		waitFor(settings::isFinishing);
		assertEquals(1, requestsOfPlayer("logout"));
		assertNull(SkijumpApplication.currentLogin);
		assertNull(Settings.getActiveLogin(app));
		assertEquals(1001, shadowOf(settings).getResultCode());
	}
}
