/*
 * Tests the lost-password screen against the local game server: send types an e-mail and taps
 * send, and each test waits for the dialog that the answer brings. One test reaches the screen
 * through the login screen's link and checks that a second request is sent again but answered with
 * the thirty-minute message; the other covers an unknown address and a lost connection.
 */
package com.renririx.skijumpmania3.activities;

import android.widget.EditText;

import com.renririx.skijumpmania3.AppTestBase;
import com.renririx.skijumpmania3.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class ForgotPassActivityTest extends AppTestBase {
	private static void send(ForgotPassActivity screen, String email) {
		((EditText) screen.findViewById(R.id.email_text)).setText(email);
		click(screen.findViewById(android.R.id.content), R.string.send);
	}

	@Test
	public void resetIsSentThenRefusedForThirtyMinutes() {
		server.addPlayer("Cleo", "cleo@example.org", "secret");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login.findViewById(android.R.id.content), R.string.lost_pw);
		ForgotPassActivity screen = Robolectric.buildActivity(ForgotPassActivity.class, nextStarted(login)).setup().get();
		send(screen, "cleo@example.org");
		waitForDialog(app.getString(R.string.lost_pw_text2));
		send(screen, "cleo@example.org");
		waitForDialog(app.getString(R.string.lost_pw_text4, "30"));
		// Both requests reached the server, so the refusal comes from its answer and not from the
		// app holding back the second request.
		assertEquals(2, server.requests("resetPassword").stream()
				.filter(r -> "cleo@example.org".equals(r.params.get("email"))).count());
	}

	@Test
	public void unknownEmailAndNoServer() {
		ForgotPassActivity screen = Robolectric.buildActivity(ForgotPassActivity.class).setup().get();
		send(screen, "nobody@example.org");
		waitForDialog(app.getString(R.string.lost_pw_text3));
		server.failNext("resetPassword", 0);
		send(screen, "nobody@example.org");
		waitForDialog(app.getString(R.string.no_internet));
	}
}
