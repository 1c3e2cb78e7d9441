/*
 * Settings screen built from the current login and stored preferences, and it closes at once
 * without a login. Sound and language changes go to the server through AsyncTasks and change the
 * local login only on success. Music and notification toggles are stored locally and take effect
 * immediately. Logout clears the login whatever the server answers. The screen exits with result
 * codes 1001 after logout, 1003 for additional settings and 1004 on close, so the caller can tell
 * which.
 */
package com.renririx.skijumpmania3.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appsflyer.AppsFlyerLib;
import com.renririx.skijumpmania3.BL;
import com.renririx.skijumpmania3.Languages;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.SkijumpApplication;
import com.renririx.skijumpmania3.notifications.NotificationsRegistrationIntentService;
import com.renririx.skijumpmania3.server.LoginResponse;
import com.renririx.skijumpmania3.server.Response;
import com.renririx.skijumpmania3.server.Server;
import com.renririx.skijumpmania3.server.WebResponse;
import com.renririx.skijumpmania3.tools.Helper;

public class SettingsActivity extends MyActivity {
	private ToggleButton mSoundToggle;
	private ToggleButton mMusicToggle;
	private ToggleButton mNotificationToggle;
	private Spinner mLanguageSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppsFlyerLib.getInstance().sendDeepLinkData(this);

		setContentView(R.layout.activity_settings);

		mSoundToggle = (ToggleButton) findViewById(R.id.sound_toggle);
		mMusicToggle = (ToggleButton) findViewById(R.id.music_toggle);
		mNotificationToggle = (ToggleButton) findViewById(R.id.notification_toggle);
		mLanguageSpinner = (Spinner) findViewById(R.id.language_spinner);

		LoginResponse login = SkijumpApplication.currentLogin;
		// The views are looked up first, but no listener is attached when the screen closes here.
		if (login == null) {
			finish();
			return;
		}

		((TextView)findViewById(R.id.playerIdTextView)).setText("ID # " + Long.toString(login.userId));

		// audio is an int where 1 means on. Each toggle is set before its listener is attached, so
		// the initial state sends no request.
		mSoundToggle.setChecked(login.audio == 1);
		mSoundToggle.setOnCheckedChangeListener(mSoundToggleListener);
		mMusicToggle.setChecked(Settings.isMusicEnabled(this));
		mMusicToggle.setOnCheckedChangeListener(mMusicToggleListener);
		mNotificationToggle.setChecked(Settings.hasUserEnabledNotifications(this));
		mNotificationToggle.setOnCheckedChangeListener(mNotificationToggleListener);
		mLanguageSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.text, Languages.LANGUAGES_STR));
		mLanguageSpinner.setOnItemSelectedListener(mLanguageSelectedListener);
		// The selection set here reaches the listener, which ignores it because isUserInteracting
		// is still false on a fresh instance, including one created by restartActivity.
		mLanguageSpinner.setSelection(Languages.getCurrentSelection());
	}

	private AdapterView.OnItemSelectedListener mLanguageSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (isUserInteracting()) {
				// The position indexes LANGUAGES_FOR_SERVER, so that list must keep the same order
				// as LANGUAGES_STR shown in the spinner.
				String language = Languages.LANGUAGES_FOR_SERVER.get(position);
				new ChangeLanguageTask().execute(language);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private CompoundButton.OnCheckedChangeListener mSoundToggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Every flip sends a request. The checked value reaches the task, but toggleSound does
			// not use it, and the local flag is flipped only when the server answers OK.
			new SetSoundEnabledTask().execute(isChecked);
		}
	};

	private CompoundButton.OnCheckedChangeListener mMusicToggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Stored before acting. Turning music on always starts R.raw.game from the beginning,
			// replacing any player already running.
			Settings.storeMusicEnabled(SettingsActivity.this, isChecked);

			if (isChecked) {
				playMusic(R.raw.game);
			} else {
				stopMusic();
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener mNotificationToggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The preference is stored first. Registration then uses the application context
			// rather than this activity.
			Settings.storeUserEnabledNotifications(SettingsActivity.this, isChecked);

			if (isChecked) {
				NotificationsRegistrationIntentService.register(getApplicationContext());
			} else {
				NotificationsRegistrationIntentService.unregister(getApplicationContext());
			}
		}
	};

	public void onPrivacyClick(View v) {
		Helper.browseURL(this, BL.PRIVACY_URL);
	}

	public void onConditionsClick(View v) {
		Helper.browseURL(this, BL.LICENSE_URL);
	}

	public void onAccountsClick(View v) {
		// Result 1001 and finish come from the task's post-execute step, not from here.
		new LogoutTask().execute();
	}

	public void onAdditionalSettingsClick(View v) {
		setResult(1003);
		finish();
	}

	public void onXClicked(View v) {
		setResult(1004);
		finish();
	}

	private class LogoutTask extends AsyncTask<Void, Void, Response> {
		@Override
		protected Response doInBackground(Void... params) {
			return logout(params);
		}

		@Override
		protected void onPostExecute(Response response) {
			handleLogoutResult(response);
		}

		protected Response logout(Void... params) {
			return Server.logout();
		}

		/**
		 * Runs on the UI thread with a null or failed response too. The outcome only changes a
		 * debug toast, and the local login is cleared in every case.
		 */
		protected void handleLogoutResult(Response response) {
			if (response != null && response.isOk()) {
				Helper.debugToast(SettingsActivity.this, "Logout ok");
			} else {
				Helper.debugToast(SettingsActivity.this, "Logout fail");
			}

			SkijumpApplication.currentLogin = null;
			Settings.logout(getApplicationContext());
			setResult(1001);
			finish();
		}
	}

	private class ChangeLanguageTask extends AsyncTask<String, Void, Response> {
		/**
		 * Set in the background step and read after it on the UI thread, so the accepted language
		 * can be copied into the login.
		 */
		private String mLanguage;

		@Override
		protected Response doInBackground(String... params) {
			return changeLanguage(params);
		}

		@Override
		protected void onPostExecute(Response response) {
			handleLanguageResult(response);
		}

		protected Response changeLanguage(String... params) {
			mLanguage = params[0];
			return Server.changeLanguage(mLanguage);
		}

		protected void handleLanguageResult(Response response) {
			if (response != null && response.isOk()) {
				Helper.debugToast(SettingsActivity.this, "Language updated!");
				// On success the login gets the new language and the screen is rebuilt through
				// onCreate. On failure the spinner keeps the new selection.
				if (SkijumpApplication.currentLogin != null) {
					SkijumpApplication.currentLogin.lang = mLanguage;
					restartActivity();
				}
			} else {
				Helper.debugToast(SettingsActivity.this, "Failed to update language");
			}
		}
	}

	private class SetSoundEnabledTask extends AsyncTask<Boolean, Void, WebResponse> {
		@Override
		protected WebResponse doInBackground(Boolean... params) {
			return toggleSound(params);
		}

		@Override
		protected void onPostExecute(WebResponse response) {
			handleSoundResult(response);
		}

		protected WebResponse toggleSound(Boolean... params) {
			return Server.toggleSoundEnabled();
		}

		protected void handleSoundResult(WebResponse response) {
			if (response != null && response.isOk()) {
				Helper.debugToast(SettingsActivity.this, "Sound updated!");
				if (SkijumpApplication.currentLogin != null) {
					// Flips between 1 and 0, so 1 becomes 0 and 0 becomes 1, matching the single
					// toggle the server accepted.
					SkijumpApplication.currentLogin.audio = 1 - SkijumpApplication.currentLogin.audio;
				}
			} else {
				Helper.debugToast(SettingsActivity.this, "Failed to update sound");
				// Without a login the toggle keeps the user's new position.
				if (SkijumpApplication.currentLogin != null) {
					// Back to the unchanged audio flag, without sending another toggle.
					mSoundToggle.setOnCheckedChangeListener(null);
					mSoundToggle.setChecked(SkijumpApplication.currentLogin.audio == 1);
					mSoundToggle.setOnCheckedChangeListener(mSoundToggleListener);
				}
			}
		}
	}
}
