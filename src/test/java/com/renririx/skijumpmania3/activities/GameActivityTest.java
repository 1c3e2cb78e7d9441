/*
 * Drives GameActivity, which shows the game's pages in a WebView, by playing the web view client's
 * callbacks directly: finished pushes a URL into the history and reports onPageFinished, and route
 * asks whether the client takes over a URL. launch starts the screen through AppTestBase and lets
 * the web view go back, and loaded adds a sign-in and a finished home page. The tests check the
 * loading overlay, which track plays, where each URL opens, the back-key rules, the settings
 * results and a reload after a language change.
 */
package com.renririx.skijumpmania3.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.renririx.skijumpmania3.AppTestBase;
import com.renririx.skijumpmania3.BL;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.SkijumpApplication;
import com.renririx.skijumpmania3.server.LoginResponse;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameActivityTest extends AppTestBase {
	private static final String SITE = "https://www.skijumpmania3.com";
	private ActivityController<GameActivity> controller;
	private GameActivity game;
	private WebView web;

	/** The track playing now, 0 for none. */
	private int track() {
		// players holds every media player made, so those not started are skipped and the first
		// one playing gives the track.
		for (ShadowMediaPlayer p : players) if (p.getState() == ShadowMediaPlayer.State.STARTED) return p.getSourceResId();
		return 0;
	}

	private GameActivity launch() {
		controller = startGame();
		game = controller.get();
		// A finishing screen, such as one started without a login, has no web view to set up.
		if (game.isFinishing()) return game;
		web = webView(game);
		// Lets the screen take its go-back paths; the tests count them with getGoBackInvocations.
		shadowOf(web).setCanGoBack(true);
		return game;
	}

	private ShadowWebView view() {
		return shadowOf(web);
	}

	/** A signed-in game screen whose game page has loaded. */
	private LoginResponse loaded() {
		LoginResponse login = signIn();
		launch();
		finished(BL.HOME_PAGE_URL);
		return login;
	}

	/** What the web view reports when a page it shows has finished. */
	private void finished(String url) {
		view().pushEntryToHistory(url);
		view().getWebViewClient().onPageFinished(web, url);
		// Idles the main looper so that work posted by the callback has run before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean route(String url) {
		return view().getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private boolean overlayShown() {
		return game.findViewById(R.id.progress).getVisibility() == View.VISIBLE;
	}

	private void back() {
		// Both down and up are sent, as with a real key press.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent openSettings() {
		click(game.getWindow().getDecorView(), R.string.settings);
		Intent settings = nextStarted(game);
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		return settings;
	}

	@Test
	public void gamePageLoadsUnderOverlayWithLoadingTrackThenGameTrack() {
		signIn();
		launch();
		assertEquals(BL.GAME_URL, view().getLastLoadedUrl());
		assertTrue(overlayShown());
		assertEquals(R.raw.loading, track());
		// The preload page keeps the overlay; only the home page removes it and swaps the loading
		// track for the game track.
		finished(BL.GAME_URL + "/?preload_page=true");
		assertTrue(overlayShown());
		finished(BL.HOME_PAGE_URL);
		assertFalse(overlayShown());
		assertEquals(R.raw.game, track());
	}

	@Test
	public void musicOffPlaysNoTrackAndNoLoginOpensWelcome() {
		Settings.storeMusicEnabled(app, false);
		loaded();
		// With music off no media player is made at all, not even a silent one.
		assertTrue(players.isEmpty());
		SkijumpApplication.currentLogin = null;
		launch();
		assertTrue(game.isFinishing());
		assertEquals(WelcomeActivity.class.getName(), nextStarted(game).getComponent().getClassName());
	}

	@Test
	public void logoutAddressSignsOutAndOpensAccounts() {
		LoginResponse login = loaded();
		// true means the client handles the logout URL itself; the sign-out calls the server, so
		// the test waits for the screen to finish.
		assertTrue(route(BL.LOGOUT_URL));
		waitFor(() -> game.isFinishing());
		assertEquals(AccountsActivity.class.getName(), nextStarted(game).getComponent().getClassName());
		assertEquals(1, server.requests("logout").stream().filter(r -> r.playerId == login.userId).count());
		assertNull(Settings.getActiveLogin(app));
		assertNull(SkijumpApplication.currentLogin);
	}

	@Test
	public void ownPagesStayInViewOthersOpenInBrowser() {
		loaded();
		// The uiSwitch call is handled in place and the profile page loads normally; neither
		// starts another screen.
		assertTrue(route(SITE + "/api/uiSwitch?enabled=true"));
		assertFalse(route(SITE + "/#/profile/"));
		assertNull(nextStarted(game));
		// License and privacy pages, even with a query, and outside sites go to a browser as
		// ACTION_VIEW with the same URI.
		for (String url : new String[]{BL.LICENSE_URL, BL.PRIVACY_URL + "?x=1", "https://example.com/help"}) {
			assertTrue(route(url));
			Intent browser = nextStarted(game);
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(Uri.parse(url), browser.getData());
		}
		assertFalse(game.isFinishing());
	}

	@Test
	public void settingsAndOfferPagesOpenNativeFlowsAndStepBack() {
		loaded();
		finished(SITE + "/#/settings/settings/");
		assertEquals(SettingsActivity.class.getName(), nextStarted(game).getComponent().getClassName());
		// Each native flow is followed by one goBack, which leaves the page that opened it.
		assertEquals(1, view().getGoBackInvocations());
		finished(SITE + "/api/IndividualOffer/pack:pack1/offer:42/");
		Intent store = nextStarted(game);
		assertEquals("com.android.vending", store.getComponent().getPackageName());
		// The offer page names pack1, yet the store is asked for the product pack01.
		assertEquals("pack01", store.getStringExtra("sku"));
		assertEquals(2, view().getGoBackInvocations());
		// While paused, the settings page opens nothing but is still stepped back from.
		controller.pause();
		finished(SITE + "/#/settings/settings/");
		assertNull(nextStarted(game));
		assertEquals(3, view().getGoBackInvocations());
	}

	@Test
	public void liveAndTaskPagesPauseMusicAndLeavingResumesIt() {
		loaded();
		finished(SITE + "/#/live/index/");
		// Live pages, including deeper live addresses, stop the music; the second home page brings
		// the game track back, and task pages stop it again.
		assertEquals(0, track());
		finished(SITE + "/#/live/index/round2");
		assertEquals(0, track());
		finished(BL.HOME_PAGE2_URL);
		assertEquals(R.raw.game, track());
		finished(SITE + "/#/task/training/");
		assertEquals(0, track());
	}

	@Test
	public void settingsResults() {
		loaded();
		// Result codes from settings: 1003 loads mobileSettings and allows extra settings, 1004
		// takes that back and steps back once, 1002 loads the thank-you page, 1001 closes the game
		// and opens the accounts screen.
		shadowOf(game).receiveResult(openSettings(), 1003, null);
		assertEquals(SITE + "/#/settings/mobileSettings/", view().getLastLoadedUrl());
		assertTrue(game.isAllowAdditionalSettings());
		shadowOf(game).receiveResult(openSettings(), 1004, null);
		assertFalse(game.isAllowAdditionalSettings());
		assertEquals(1, view().getGoBackInvocations());
		shadowOf(game).receiveResult(openSettings(), 1002, null);
		assertEquals(BL.THANK_YOU_URL, view().getLastLoadedUrl());
		assertFalse(game.isFinishing());
		shadowOf(game).receiveResult(openSettings(), 1001, null);
		assertTrue(game.isFinishing());
		assertEquals(AccountsActivity.class.getName(), nextStarted(game).getComponent().getClassName());
	}

	@Test
	public void backOnHomePageExitsOnSecondPressWithinTwoSeconds() {
		loaded();
		back();
		assertEquals(app.getString(R.string.app_back_exit_info), ShadowToast.getTextOfLatestToast());
		// 2100 ms passes the two-second window, so the next press only shows the toast again, and
		// the press right after it quits and drops the login.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		back();
		assertFalse(game.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		back();
		assertTrue(game.isFinishing());
		assertNull(SkijumpApplication.currentLogin);
	}

	@Test
	public void backAwayFromHomeLoadsHomeAndInLiveGameReturnsHome() {
		loaded();
		finished(SITE + "/#/profile/");
		back();
		// Away from the home pages, back loads the second home page and shows no exit toast.
		assertEquals(BL.HOME_PAGE2_URL, view().getLastLoadedUrl());
		assertEquals(0, ShadowToast.shownToastCount());
		finished(SITE + "/#/live/index/");
		back();
		back();
		// In a live game, two presses bring back the second home page and the screen stays open.
		assertEquals(BL.HOME_PAGE2_URL, view().getLastLoadedUrl());
		assertFalse(game.isFinishing());
	}

	@Test
	public void backWithOverlayQuitsAndDropsLogin() {
		signIn();
		launch();
		// While the overlay still shows, a single press quits.
		back();
		assertTrue(game.isFinishing());
		assertNull(SkijumpApplication.currentLogin);
	}

	@Test
	public void buttons() {
		loaded();
		click(game.getWindow().getDecorView(), R.string.premium);
		assertEquals(BL.GAME_URL + "/#/premium/shop/", view().getLastLoadedUrl());
		click(game.getWindow().getDecorView(), R.string.friends);
		// Friends only shows a toast and loads no page.
		assertEquals(app.getString(R.string.friends_unavailable_info), ShadowToast.getTextOfLatestToast());
		openSettings();
	}

	@Test
	public void changedLanguageReloadsGamePageOnResume() {
		loaded();
		click(game.getWindow().getDecorView(), R.string.premium);
		// A plain pause and resume keeps the shop page.
		controller.pause().resume();
		assertEquals(BL.GAME_URL + "/#/premium/shop/", view().getLastLoadedUrl());
		controller.pause();
		SkijumpApplication.currentLogin.lang = "de";
		// A language change made while paused reloads the game page from its start, under the
		// overlay, on resume.
		controller.resume();
		assertEquals(BL.GAME_URL, view().getLastLoadedUrl());
		assertTrue(overlayShown());
	}
}
