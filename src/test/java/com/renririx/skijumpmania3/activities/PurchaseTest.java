/*
 * Robolectric tests of in-app purchases and the premium screen. On the game screen, the page
 * reaching an individual-offer address starts the store's purchase screen with a sku and a
 * payload. The store's result goes back to the game activity, which then shows a failure text,
 * loads the thank-you page or does nothing. `openGame` fills the shared `login`, `game` and `web`
 * fields, so it must run before `offer` or `storeAnswers`. The premium tests build
 * `PremiumActivity` directly and check that its pack boxes appear only after both the server and
 * the store have answered.
 */
package com.renririx.skijumpmania3.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.renririx.skijumpmania3.AppTestBase;
import com.renririx.skijumpmania3.BL;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.server.LoginResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTestBase {
	/**
	 * An offer for pack1 with offer id 7; the first test expects it to start the store with sku
	 * "pack01" and payload "<userId>:7".
	 */
	private static final String OFFER = BL.GAME_URL + "/api/IndividualOffer/pack:pack1/offer:7/";

	private LoginResponse login;
	private GameActivity game;
	private WebView web;

	private void openGame() {
		login = signIn();
		game = startGame().get();
		web = webView(game);
	}

	/** The game page reaches the offer address; returns the store's purchase screen it opened. */
	private Intent offer(String url) {
		// Calling `onPageFinished` directly stands for the page having loaded this address, which
		// is what makes the game start the store screen.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return nextStarted(game);
	}

	/** The store's screen ends as the store decides, and its answer goes back to the game. */
	private void storeAnswers(Intent store) {
		// `resultFor` decides the store's result code and data; without an earlier `markBought`
		// for the sku, the answer is an unpaid one.
		Instrumentation.ActivityResult r = InAppBillingService.resultFor(store);
		shadowOf(game).receiveResult(store, r.getResultCode(), r.getResultData());
		// Result handling is posted to the main looper, so it must be idled before the dialog or
		// the web view is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gameOfferBuysPackForPlayerAndUnpaidShowsFailure() {
		openGame();
		Intent store = offer(OFFER);
		assertEquals("com.android.vending", store.getComponent().getPackageName());
		assertEquals("pack01", store.getStringExtra("sku"));
		assertEquals(login.userId + ":7", store.getStringExtra("developerPayload"));
		// A progress dialog stays up while the store screen is open, and the store's answer closes
		// it.
		Dialog progress = dialog();
		assertTrue(progress.isShowing());
		storeAnswers(store);
		assertFalse(progress.isShowing());
		// An unpaid answer shows the failure text with the store's code appended in parentheses.
		assertEquals(app.getString(R.string.premium_buy_failed) + " (6)", dialogText());
	}

	@Test
	public void packOnlyOfferCancelledInStoreShowsNothing() {
		openGame();
		Intent store = offer(BL.GAME_URL + "/api/IndividualOffer/pack:pack2/");
		assertEquals("pack2", store.getStringExtra("sku"));
		assertEquals(login.userId + ":", store.getStringExtra("developerPayload"));
		// A cancel with no result data leaves no dialog at all, unlike the unpaid failure in the
		// first test.
		shadowOf(game).receiveResult(store, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog());
	}

	@Test
	public void boughtOfferLoadsThankYouAndIsUsedUp() {
		openGame();
		InAppBillingService.markBought("pack01");
		storeAnswers(offer(OFFER));
		// A paid answer makes the game load the thank-you page in its web view instead of showing
		// a dialog.
		assertEquals(BL.THANK_YOU_URL, shadowOf(web).getLastLoadedUrl());
		assertNull(dialog());
		// Consumed, so the pack can be bought again, and the mark paid for one purchase only.
		storeAnswers(offer(OFFER));
		assertEquals(app.getString(R.string.premium_buy_failed) + " (6)", dialogText());
	}

	@Test
	public void premiumScreenShowsBoxesOnlyOnceServerAndStoreAnswered() {
		login = signIn();
		List<Runnable> serverCalls = new ArrayList<>();
		// Server calls run as AsyncTasks; queueing them here instead of running them lets the main
		// looper deliver the store's inventory first.
		ShadowPausedAsyncTask.overrideExecutor(serverCalls::add);
		PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup boxes = premium.findViewById(R.id.boxes);
		assertEquals(View.GONE, boxes.getVisibility()); // the store's inventory is in, the packs not yet
		// A 25% bonus on pack 3 makes the box at index 2 show both its original and its bonus gem
		// count and the "+25% bonus" tag.
		server.premiumBonusTotal(3, 25);
		try {
			serverCalls.forEach(Runnable::run); // the server's answer arrives after the store's
		} finally {
			// The bonus is reset in `finally` because `server` is shared with every other test and
			// a failed run would otherwise leave the bonus set.
			server.premiumBonusTotal(3, 0);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, boxes.getVisibility());
		List<GameServer.Request> asked = server.requests("premium");
		// The last premium request must carry the signed-in player's id, showing the screen asks
		// on that player's behalf.
		assertEquals(Long.valueOf(login.userId), asked.get(asked.size() - 1).playerId);
		assertEquals(View.GONE, premium.findViewById(R.id.progressbar).getVisibility());
		assertEquals(4, boxes.getChildCount());
		assertEquals("100", text(boxes.getChildAt(0), R.id.gems_text));
		assertEquals("0.99\u20ac", text(boxes.getChildAt(0), R.id.price_text));
		assertEquals(View.INVISIBLE, boxes.getChildAt(0).findViewById(R.id.premium_tag_text).getVisibility());
		assertEquals("605", text(boxes.getChildAt(1), R.id.gems_text));
		assertEquals("Plus 10%", text(boxes.getChildAt(1), R.id.plus_text));
		assertEquals("TIP FOR YOU", text(boxes.getChildAt(1), R.id.premium_tag_text));
		assertEquals("1200", text(boxes.getChildAt(2), R.id.gems_orig_text));
		assertEquals("1440", text(boxes.getChildAt(2), R.id.gems_text));
		assertEquals("+25% bonus", text(boxes.getChildAt(2), R.id.premium_tag_text));
		assertEquals("BEST VALUE", text(boxes.getChildAt(3), R.id.premium_tag_text));
	}

	/**
	 * Looks up a child of one box and returns its text; a missing id or a view that is not a
	 * `TextView` makes the lookup throw.
	 */
	private static String text(View box, int id) {
		return ((TextView) box.findViewById(id)).getText().toString();
	}

	@Test
	public void premiumScreenFailedLoadShowsToast() {
		signIn();
		// Both an error answer (1) and no answer at all (0) must end in the same toast with no
		// boxes shown.
		for (int code : new int[] {1, 0}) {
			server.failNext("premium", code);
			// The toast count is cumulative across loop rounds, so it is taken before each launch
			// and the wait is for it to grow past that value.
			int toasts = ShadowToast.shownToastCount();
			PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
			waitFor(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals(app.getString(R.string.premium_failed), ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, premium.findViewById(R.id.boxes).getVisibility());
		}
	}

	@Test
	public void premiumScreenWithoutStoreShowsNoBoxes() {
		signIn();
		// Binding to the billing service fails, so the screen reports the store as unavailable
		// with code 3 and never shows its boxes.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.premium_buy_failed) + " (3)", dialogText());
		assertEquals(View.GONE, premium.findViewById(R.id.boxes).getVisibility());
	}

	@Test
	public void premiumScreenWithoutLoginCloses() {
		// Without a signed-in player the premium screen finishes itself during setup.
		assertTrue(Robolectric.buildActivity(PremiumActivity.class).setup().get().isFinishing());
	}
}
