/*
 * Base activity for the game's screens. onCreate applies the app locale to the application
 * resources and to the default Locale, then makes the two server reset calls and logs the app's
 * signing key hash. One static MediaPlayer plays looping background music for every instance and
 * subclass, and a static flag set on back press makes pauseMusic do nothing until resumeMusic
 * clears it. Per-instance flags record whether the screen is resumed and whether the user has
 * touched it. The rest are helpers for starting activities by class, for dialogs, for one reusable
 * progress dialog and for cancelling running AsyncTasks.
 */
package com.renririx.skijumpmania3.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.renririx.skijumpmania3.BL;
import com.renririx.skijumpmania3.Languages;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.server.Server;
import com.renririx.skijumpmania3.tools.AndroidBug5497Workaround;
import com.renririx.skijumpmania3.tools.MyDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MyActivity extends AppCompatActivity {
	/**
	 * Static so the music carries on across screens; playMusic replaces it and stopMusic releases
	 * it and sets it to null.
	 */
	private static MediaPlayer sPlayer;
	/**
	 * Static, so a flag set by one activity also suppresses pauseMusic in another until some
	 * resumeMusic call clears it.
	 */
	private static boolean mSkipMusicPause;
	private ProgressDialog progress;
	/**
	 * Becomes true at the first touch or key event on this instance and is never reset, so
	 * subclasses can tell user changes from ones made during setup.
	 */
	private boolean mUserWasInteracting = false;
	private Locale mCurrentLocale;
	private boolean mAllowAdditionalSettings = false;
	private boolean mIsResumed = false;
	/**
	 * onResume runs on every return to the foreground, and this guard lets assistActivity run only
	 * once per instance.
	 */
	private boolean mIsAndroidBug5497WorkaroundInitialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the subclasses' setContentView, so their layouts and strings load under the
		// app locale.
		applyLocale();
		turnOnStrictMode();

		AppsFlyerLib.getInstance().sendDeepLinkData(this);
		// Both calls run on each creation of any subclass, including a rebuild through
		// restartActivity.
		Server.resetGameState();
		Server.resetGameStateNew(BL.GAME_URL + "/api/init", this);

		printKeyHash(this);
	}

	/**
	 * Digests each signing signature and Base64-encodes it, logging each result. Returns null when
	 * the package lookup fails or there are no signatures. Exceptions are logged and never thrown.
	 */
	public static String printKeyHash(Activity context) {
		String key = null;
		try {
			String packageName = context.getApplicationContext().getPackageName();

			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

			Log.d("Package Name=", context.getApplicationContext().getPackageName());

			for (Signature signature : packageInfo.signatures) {
				// A fresh digest for each signature, so each hash covers only that one signature.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				// Base64.DEFAULT ends the text with a line break. The key is overwritten on each
				// pass, so with several signatures only the last is returned.
				key = new String(Base64.encode(md.digest(), Base64.DEFAULT));
				Log.d("Key Hash=", key);
			}
		} catch (PackageManager.NameNotFoundException e1) {
			Log.d("Name not found", e1.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.d("No such an algorithm", e.toString());
		} catch (Exception e) {
			Log.d("Exception", e.toString());
		}

		return key;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResumed = true;
		if (mIsAndroidBug5497WorkaroundInitialized == false) {
			AndroidBug5497Workaround.assistActivity(this);
			mIsAndroidBug5497WorkaroundInitialized = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsResumed = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Set before super finishes the screen, so a pauseMusic call made while leaving keeps the
		// shared player running into the previous screen.
		setSkipMusicPause();
		super.onBackPressed();
	}

	/**
	 * Takes a View so layouts can use it as a click handler; it acts exactly like the back key,
	 * music flag included.
	 */
	public void onCloseClick(View v) {
		onBackPressed();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		mUserWasInteracting = true;
	}

	protected boolean isUserInteracting() {
		return mUserWasInteracting;
	}

	protected boolean isActivityResumed() {
		return mIsResumed;
	}

	/**
	 * Reuses this screen's own intent, extras included, so the new instance runs onCreate and
	 * applyLocale again.
	 */
	public void restartActivity() {
		startActivity(this.getIntent());
		this.finish();
	}

	/**
	 * Null extras are allowed and simply add nothing.
	 */
	public void startActivity(Class<? extends Activity> aClass, Bundle extras) {
		Intent i = new Intent(this, aClass);
		if (extras != null) {
			i.putExtras(extras);
		}

		startActivity(i);
	}

	public void startActivity(Class<? extends Activity> aClass) {
		startActivity(aClass, null);
	}

	public void startActivityForResult(Class<? extends Activity> aClass, int requestCode) {
		startActivityForResult(new Intent(this, aClass), requestCode);
	}

	public void startActivityForResult(Class<? extends Activity> aClass) {
		// Uses request code 0.
		startActivityForResult(aClass, 0);
	}

	/**
	 * Releases any current player first, so at most one plays. A finishing activity starts nothing
	 * and leaves sPlayer null. MediaPlayer.create returns null on failure, hence the second check.
	 */
	protected void playMusic(int resourceId) {
		if (sPlayer != null) {
			stopMusic();
		}
		if (isFinishing()) {
			return;
		}

		sPlayer = MediaPlayer.create(this, resourceId);
		if (sPlayer != null) {
			sPlayer.setLooping(true);
			sPlayer.start();
		}
	}

	protected void setSkipMusicPause() {
		mSkipMusicPause = true;
	}

	/**
	 * Errors from a player in the wrong state are swallowed.
	 */
	protected void pauseMusic() {
		if (sPlayer != null && !mSkipMusicPause) {
			try {
				sPlayer.pause();
			} catch (Exception e) {
			}
		}
	}

	protected void resumeMusic() {
		if (sPlayer != null) {
			try {
				sPlayer.start();
			} catch (Exception e) {
			}
		}
		// Cleared even when no player exists, so one back press suppresses at most the pauses
		// before the next resume.
		mSkipMusicPause = false;
	}

	public static void stopMusic() {
		sPlayer = releasePlayer(sPlayer);
	}

	/**
	 * Always returns null, so callers can release and drop their reference in one assignment. A
	 * failing stop still reaches release.
	 */
	protected static MediaPlayer releasePlayer(MediaPlayer player) {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.release();
		}

		return null;
	}

	protected void cancelTask(AsyncTask task) {
		// Only RUNNING tasks are cancelled, with a thread interrupt. Null, PENDING and FINISHED
		// tasks are left alone.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
	}

	protected void showMessage(int messageId) {
		showMyDialog(getString(messageId));
	}

	protected void showMyDialog(String message) {
		MyDialog dialog = new MyDialog(this, message);
		dialog.show();
	}

	/**
	 * The first call creates an indeterminate, non-cancelable dialog with a custom layout, and
	 * later calls show that same dialog again.
	 */
	protected void showProgress() {
		if (progress == null) {
			progress = ProgressDialog.show(this, null, null, true, false);
			progress.setContentView(R.layout.dialog_progress);
		} else {
			progress.show();
		}
	}

	protected void hideProgress() {
		// The reference is kept after dismissing so showProgress can reuse the dialog.
		if (progress != null) {
			progress.dismiss();
		}
	}

	private void turnOnStrictMode() {
	}

	/**
	 * Updates the application-wide resource configuration and the JVM default locale, so
	 * Locale.getDefault calls such as the toUpperCase in premium tags follow the app language.
	 */
	protected void applyLocale() {
		Resources resources = getApplicationContext().getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();
		mCurrentLocale = Languages.getAppLocale();

		configuration.locale = mCurrentLocale;
		resources.updateConfiguration(configuration, displayMetrics);

		Locale.setDefault(mCurrentLocale);
	}

	protected Locale getCurrentLocale() {
		return mCurrentLocale;
	}

	public boolean isAllowAdditionalSettings() {
		return mAllowAdditionalSettings;
	}

	public void setAllowAdditionalSettings(boolean allowAdditionalSettings) {
		mAllowAdditionalSettings = allowAdditionalSettings;
	}
}
