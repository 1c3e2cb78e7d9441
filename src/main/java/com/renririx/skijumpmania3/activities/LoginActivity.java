/*
 * Signs the user in with either a login and password or a Facebook access token. Both paths go
 * through LoginTask, which makes the server call off the main thread. On success the response is
 * stored as the active login in Settings and in SkijumpApplication.currentLogin, GameActivity
 * starts, and this activity finishes with result 1000. On failure the message depends on whether a
 * response arrived and which login type was used. Facebook results reach mFbCallback through
 * onActivityResult and the CallbackManager.
 */
package com.renririx.skijumpmania3.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.SkijumpApplication;
import com.renririx.skijumpmania3.server.LoginResponse;
import com.renririx.skijumpmania3.server.Server;
import com.renririx.skijumpmania3.tools.Helper;

import java.util.ArrayList;

import org.json.JSONObject;

public class LoginActivity extends MyActivity {
	/**
	 * Non-null while a password login runs, so extra clicks are ignored and onDestroy can cancel
	 * it; the Facebook path starts its task without storing it here.
	 */
	private LoginTask mLoginTask;
	private EditText mLoginText;
	private EditText mPassText;
	private TextView mForgotPassText;

	private CallbackManager mCallbackManager;
	
	@Override
	@SuppressLint("SetTextI18n") 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_new);

		AppsFlyerLib.getInstance().sendDeepLinkData(this);

		mCallbackManager = CallbackManager.Factory.create();
		mLoginText = (EditText)findViewById(R.id.login_text);
		mPassText = (EditText)findViewById(R.id.password_text);
		mForgotPassText = (TextView) findViewById(R.id.forgot_pass_text);
		// Underlines the forgot-password text by wrapping it in HTML u tags.
		mForgotPassText.setText(Html.fromHtml("<u>" + getString(R.string.lost_pw) + "</u>"));
	}

	@Override
	public void onCloseClick(View button) {
		// Same as pressing back
		onBackPressed();
	}

	public void onLoginClick(View button) {
		if (mLoginTask == null) {
			mLoginTask = new LoginTask(Settings.getDeviceId(this), mLoginText.getText().toString(), mPassText.getText().toString());
			mLoginTask.execute();
		}
	}

	/**
	 * Registers the callback before the login starts and asks only for the email read permission;
	 * the result arrives through onActivityResult.
	 */
	public void onFbLoginClick(View button) {
		LoginManager loginManager = LoginManager.getInstance();
		ArrayList<String> readPermissions = new ArrayList<>();
		readPermissions.add("email");
		loginManager.registerCallback(mCallbackManager, mFbCallback);
		loginManager.logInWithReadPermissions(this, readPermissions);
	}

	private FacebookCallback<LoginResult> mFbCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			// The token is kept in a final local because the login task starts later, from the
			// Graph request callback.
			final String accessToken = loginResult.getAccessToken().getToken();

			GraphRequest request = GraphRequest.newMeRequest(
					loginResult.getAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							// The email appears only in a debug toast; the login itself uses the
							// device id and the Facebook token.
							String email = object.optString("email");
							Helper.debugToast(LoginActivity.this, email);

							// Send server request with deviceId and token.
							new LoginTask(Settings.getDeviceId(LoginActivity.this), accessToken).execute();
						}
					});
			Bundle parameters = new Bundle();
			parameters.putString("fields", "email");
			request.setParameters(parameters);
			request.executeAsync();			
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException e) {
			// An authorization error logs out any current Facebook session so a later attempt
			// starts fresh; other errors show a message.
			if (e instanceof FacebookAuthorizationException) {
				if (AccessToken.getCurrentAccessToken() != null) {
					LoginManager.getInstance().logOut();
				}
			} else {
				// Some other error occurred, notify user
				showMessage(R.string.fb_no_connected);
			}			
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The Facebook SDK needs this call to deliver the login result to mFbCallback.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void onForgotPassClick(View button) {
		startActivity(ForgotPassActivity.class);
	}

	/**
	 * Sets result code 1000 for the starting activity before finishing.
	 */
	private void showGame() {
		startActivity(GameActivity.class);
		setResult(1000);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		cancelTask(mLoginTask);
		super.onDestroy();
	}
	
	// ---
	
	private class LoginTask extends AsyncTask<Void, Void, LoginResponse> {
		private String uuid;
		private String login;
		private String pass;
		private String accessToken;

		/**
		 * Password login: accessToken stays null, which makes callLogin use Server.login.
		 */
		public LoginTask(String uuid, String login, String pass) {
			this.uuid = uuid;
			this.login = login;
			this.pass = pass;
		}

		/**
		 * Facebook login: login and pass stay null, and callLogin uses Server.fbLogin.
		 */
		public LoginTask(String uuid, String accessToken) {
			this.uuid = uuid;
			this.accessToken = accessToken;
		}

		@Override
		protected LoginResponse doInBackground(Void... voids) {
			return callLogin(voids);
		}
		
		@Override
		protected void onPostExecute(LoginResponse response) {
			onLoginResult(response);
		}
		
		@Override
		protected void onPreExecute() {
			showProgress();
		}
		
		protected LoginResponse callLogin(Void... voids) { 
			if (accessToken != null) {
				return Server.fbLogin(uuid, accessToken);
			} else {
				return Server.login(uuid, login, pass);
			}
		}
		
		/**
		 * A null response shows the no-internet message; a non-OK response shows the Facebook or
		 * the bad-login message, depending on whether accessToken was set.
		 */
		protected void onLoginResult(LoginResponse currentLogin) {
			mLoginTask = null;		
		    hideProgress();
		    
		    if (currentLogin != null && currentLogin.isOk()) {
		    	Settings.storeLoginSetActive(getApplicationContext(), currentLogin);
		    	SkijumpApplication.currentLogin = currentLogin;
		    	showGame();
		    } else {
				if (currentLogin == null) {
					showMessage(R.string.no_internet);
				} else {
					if (accessToken != null) {
						showMessage(R.string.fb_no_connected);
					} else {
						showMessage(R.string.bad_login);
					}
				}
		    }
		}
	}

}
