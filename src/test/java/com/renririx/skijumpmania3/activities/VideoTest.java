/*
 * Robolectric tests of the rewarded-video flow on the game screen. The page asks for a video
 * through an address the web view client intercepts; the app checks with the server
 * (`canPlayVideo`) and starts the ad library's screen, and on a finished view sends `endVideo`
 * with a token and loads the reward page. The other tests cover an aborted ad, no ad available, a
 * refused check and a check with no reply. `askForVideo` fills the shared fields, and the `@After`
 * method resets the ad library's availability flag so one test's setting does not reach the next.
 */
package com.renririx.skijumpmania3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.fyber.requesters.RewardedVideoRequester;
import com.renririx.skijumpmania3.AppTestBase;
import com.renririx.skijumpmania3.BL;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.server.LoginResponse;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.stream.Collectors;

import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends AppTestBase {
	private static final String VIDEO_URL = "https://www.skijumpmania3.com/api/video?reward=credits";
	private static final String REWARD_URL = "https://www.skijumpmania3.com/#/modals/videoReward/";
	private LoginResponse login;
	private GameActivity game;
	private WebView view;
	private ShadowWebView web;

	@After
	public void refillAds() {
		// The availability flag is static in `RewardedVideoRequester`, so a test that turns it off
		// would otherwise leave it off for later tests.
		RewardedVideoRequester.setAdAvailable(true);
	}

	/** Opens the loaded game screen and lets its page ask for a video. */
	private void askForVideo() {
		login = signIn();
		game = startGame().get();
		view = webView(game);
		web = shadowOf(view);
		// The page first finishes loading the home page, so the video request comes from a loaded
		// game page.
		web.getWebViewClient().onPageFinished(view, BL.HOME_PAGE_URL);
		video();
	}

	private void video() {
		// Returning true means the web view does not load the video address itself; the app takes
		// over the request.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, VIDEO_URL));
	}

	/** This player's requests on /api/name. */
	private List<GameServer.Request> mine(String name) {
		// `playerId` is a boxed value, so it is checked for null before the `==` comparison
		// unboxes it; requests of other players in the shared log are skipped.
		return server.requests(name).stream().filter(r -> r.playerId != null && r.playerId == login.userId)
				.collect(Collectors.toList());
	}

	private Intent adScreen() {
		// The ad screen starts only after the server's answer to the check, so the test waits
		// until a start is recorded.
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent ad = nextStarted(game);
		assertEquals("com.fyber", ad.getComponent().getPackageName());
		// The check request must carry the page's video address as its `url` parameter.
		assertEquals(VIDEO_URL, mine("canPlayVideo").get(0).params.get("url"));
		return ad;
	}

	private void close(Intent ad, String status) {
		// The ad library reports how the video ended in the `ENGAGEMENT_STATUS` extra.
		shadowOf(game).receiveResult(ad, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", status));
	}

	@Test
	public void watchedToEndSendsStartTokenAndLoadsReward() {
		askForVideo();
		close(adScreen(), "CLOSE_FINISHED");
		waitFor(() -> REWARD_URL.equals(web.getLastLoadedUrl()));
		assertEquals(1, mine("endVideo").size());
		assertFalse(mine("endVideo").get(0).params.get("token").isEmpty());
		// The server counts the video only for the token its start handed out.
		assertEquals(1, server.player(login.userId).videosWatched);
	}

	@Test
	public void closedEarlySendsNoEndVideo() {
		askForVideo();
		close(adScreen(), "CLOSE_ABORTED");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog());
		assertTrue(mine("endVideo").isEmpty());
		// With the video aborted, the web view is left on the game's address and no reward page is
		// loaded.
		assertEquals(BL.GAME_URL, web.getLastLoadedUrl());
	}

	@Test
	public void noAdSendsNoVideoAndLoadsReward() {
		// With no ad available the app tells the server with `noVideo`, starts no ad screen and
		// still loads the reward page.
		RewardedVideoRequester.setAdAvailable(false);
		askForVideo();
		waitFor(() -> REWARD_URL.equals(web.getLastLoadedUrl()));
		assertEquals(1, mine("noVideo").size());
		assertTrue(mine("startVideo").isEmpty());
		assertNull(nextStarted(game));
	}

	@Test
	public void refusedCheckGoesNoFurther() {
		server.failNext("canPlayVideo", 1);
		askForVideo();
		// A refused check ends the flow silently: one check request and no dialog, no start and no
		// ad.
		waitFor(() -> mine("canPlayVideo").size() == 1 && dialog() == null);
		assertTrue(mine("startVideo").isEmpty() && mine("noVideo").isEmpty());
		assertNull(nextStarted(game));
		assertEquals(BL.GAME_URL, web.getLastLoadedUrl());
	}

	@Test
	public void noReplyShowsNoInternetAndRefusedTokenLoadsReward() {
		server.failNext("canPlayVideo", 0);
		askForVideo();
		waitForDialog(app.getString(R.string.no_internet));
		assertTrue(mine("startVideo").isEmpty());
		// After the no-internet dialog a second request passes the check, but its `startVideo` is
		// refused with 3; the reward page is still loaded and no ad screen opens.
		server.failNext("startVideo", 3);
		dialog().dismiss();
		video();
		waitFor(() -> REWARD_URL.equals(web.getLastLoadedUrl()));
		assertNull(nextStarted(game));
	}
}
