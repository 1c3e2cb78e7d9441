package com.renririx.skijumpmania3.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.renririx.skijumpmania3.AppTestBase;
import com.renririx.skijumpmania3.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestBase {
	private void setTotalMem(long bytes) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = bytes;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	private WelcomeActivity launch() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	private static void passSplash() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void firstStartShowsSplashThenSignInChoices() {
		setTotalMem(2L << 30);
		WelcomeActivity welcome = launch();
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.splash).getVisibility());
		passSplash();
		assertEquals(View.GONE, welcome.findViewById(R.id.splash).getVisibility());
		assertTrue(welcome.findViewById(R.id.button_im_new).isShown());
		assertTrue(welcome.findViewById(R.id.button_sign_in).isShown());
		assertNull(dialogText());
	}

	@Test
	public void lowMemoryWarningContinueClosesIt() {
		setTotalMem(512L << 20);
		WelcomeActivity welcome = launch();
		passSplash();
		assertEquals(app.getString(R.string.low_memory_warning), dialogText());
		click(dialog().getWindow().getDecorView(), R.string.app_continue);
		assertNull(dialogText());
		assertFalse(welcome.isFinishing());
	}
}
