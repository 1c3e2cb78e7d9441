/*
 * Decides where the app goes at startup. It goes straight to the game when a login is already held
 * in memory or is confirmed by the server, and to the accounts screen when stored logins exist.
 * Otherwise it shows the sign-in buttons. Three flags (splash finished, login check finished, go
 * to accounts) are set by the splash timer, startApp and the background tasks, and every
 * successful completion calls proceedIfReady, whose branches all require the splash flag. A new
 * user goes through a Google sign-in intent whose ID token CreateUserTask sends to the server,
 * while a stored active login is rechecked by CheckLoginTask.
 */
package com.renririx.skijumpmania3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.renririx.skijumpmania3.Languages;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.SkijumpApplication;
import com.renririx.skijumpmania3.server.LoginResponse;
import com.renririx.skijumpmania3.server.Response;
import com.renririx.skijumpmania3.server.Server;
import com.renririx.skijumpmania3.tools.Helper;
import com.renririx.skijumpmania3.tools.MyDialog;

import java.util.HashMap;

public class WelcomeActivity extends MyActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private CheckLoginTask mCheckLoginTask;
    private CreateUserTask mCreateUserTask;
    private MediaPlayer mPlayer;
    private View mSplash;
    /**
     * True once no server login check is pending: set up front when there is neither an active nor
     * a stored login, or when CheckLoginTask gets any non-null reply.
     */
    private boolean mCheckLoginDone = false;
    private boolean mSplashDone = false;
    private Runnable mSplashRunnable;
    /**
     * Set when logins are stored but none is active, so proceedIfReady opens AccountsActivity as
     * soon as the splash ends.
     */
    private boolean mProceedToAccounts = false;
    private ProgressBar mProgress;

    /**
     * Request code that picks the Google sign-in result out of onActivityResult.
     */
    private static final int REQ_GOOGLE_SIGN_IN = 2000 ;
    private GoogleApiClient mGoogleApiClient;

    private Button buttonSignIn;
    private Button buttonImNew;

    /**
     * onCreate reads skipSplash back: true sets the splash flag at once instead of after the
     * two-second timer.
     */
    public static void start(Activity activity, boolean skipSplash) {
        Intent i = new Intent(activity, WelcomeActivity.class);
        i.putExtra("skipSplash", skipSplash);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_new_new);
        TextView gdpr=(TextView) findViewById(R.id.gdpr);
        gdpr.setMovementMethod(LinkMovementMethod.getInstance());
        buttonSignIn=(Button) findViewById(R.id.button_sign_in);
        buttonImNew=(Button) findViewById(R.id.button_im_new);
        mSplash = findViewById(R.id.splash);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        // Runs before the early return, so notification tracking happens even when a login is
        // already in memory.
        checkNotif(getIntent());

        // A login already held by the application object skips the splash, music and sign-in setup
        // entirely.
        if (SkijumpApplication.currentLogin != null) {
            GameActivity.start(this);
            finish();
            return;
        }

        // Must run before the splash branch, because with skipSplash proceedIfReady is called
        // immediately and depends on the flags set here.
        startApp();

        Log.d("FYBER", Settings.getDeviceId(this));

        if (Settings.isMusicEnabled(this)) {
            mPlayer = MediaPlayer.create(this, R.raw.splash);
            if (mPlayer != null) {
                mPlayer.start();
            }
        }

        boolean skipSplash = getIntent().getBooleanExtra("skipSplash",false);
        if (!skipSplash) {
            mSplash.setVisibility(View.VISIBLE);
            mSplashRunnable = new Runnable() {
                @Override
                public void run() {
                    mSplashDone = true;
                    proceedIfReady();
                }
            };
            // The runnable is kept in a field so onDestroy can remove it if the screen closes
            // before the two seconds are up.
            mSplash.postDelayed(mSplashRunnable, 2000);
        } else {
            mSplashDone = true;
            proceedIfReady();
        }

        mProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        setupGoogleSignIn();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkNotif(intent);
    }

    private void startApp()
    {
        // The null-task guard stops a second check from starting while one is still running.
        if (Settings.getActiveLogin(getApplicationContext()) != null && mCheckLoginTask == null) {
            checkLastLogin();
        } else {
            if (Settings.hasStoredLogin(getApplicationContext())) {
                mProceedToAccounts = true;
            } else {
                mCheckLoginDone = true;
            }
        }
    }
    private void checkNotif(Intent intent) {
        // Intents without the "notifData" extra do nothing. The server call runs on a plain
        // thread, so its result is only logged and never touches the UI.
        final HashMap<String, String> data = (HashMap<String, String>) intent.getSerializableExtra("notifData");
        if (data != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Response response = Server.trackNotification(data);
                    Helper.logMessage("track response: " + response.result);
                }
            }).start();
        }
    }
    private void setupGoogleSignIn() {
        Log.d("OAUTHID","YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com");
        // The requested ID token is what handleSignInResult passes on to the server when creating
        // the user.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                .requestEmail()
                .requestIdToken(getString(R.string.default_web_client_id))
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and sends
        // unresolved connection errors to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }
    private void googleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, REQ_GOOGLE_SIGN_IN);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not checked for sign-in; the GoogleSignInResult itself reports
        // success or failure.
        if (requestCode == REQ_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (resultCode == 1000) {
            finish();
        }
    }
    private void handleSignInResult(GoogleSignInResult result) {
        // The token stays empty when sign-in failed or gave no account, and a user is still
        // created with that empty token.
        String token= "";

        GoogleSignInAccount acct = result.getSignInAccount();
        if (result.isSuccess()) {
            if(acct!=null) {
                token=acct.getIdToken();
            }
        }
        mCreateUserTask = new CreateUserTask();
        // Argument order matters: createUser reads the device id as data[0] and the token as
        // data[1].
        mCreateUserTask.execute(Settings.getDeviceId(this), token);
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("HUPS","onConnectionFailed");
        // Also hides the progress bar that onNewClick showed.
        showLoginFailed();
    }
    private void showLoginFailed()
    {
        hideProgress();
        showMessage(R.string.create_fail);
    }

    private class CreateUserTask extends AsyncTask<String, Void, LoginResponse> {
        /**
         * Computed when the task is constructed on the UI thread, not in doInBackground.
         */
        private final String mLanguage = Languages.getDefaultLanguageForServer(WelcomeActivity.this);

        @Override
        protected void onPostExecute(LoginResponse result) {
            onCreateResult(result);
        }

        @Override
        protected LoginResponse doInBackground(String... args) {
            return createUser(args);
        }

        protected LoginResponse createUser(String... data) {
            return Server.createUser(data[0],data[1], mLanguage);
        }

        /**
         * Clearing the field first means onDestroy won't cancel a finished task. On success,
         * proceedIfReady opens the game only if the splash and login-check flags are already set.
         */
        protected void onCreateResult(LoginResponse loginResponse) {
            mCreateUserTask = null;
            hideProgress();

            if (loginResponse != null && loginResponse.isOk()) {
                Settings.storeLoginSetActive(getApplicationContext(), loginResponse);
                SkijumpApplication.currentLogin = loginResponse;
                proceedIfReady();
            } else {
                // A null response means no reply came back; a non-null one that isn't OK means the
                // server refused to create the user.
                if (loginResponse==null) {
                    showMessage(R.string.no_internet);
                } else {
                    showMessage(R.string.create_fail);
                }
            }
        }
    }
    private void checkLastLogin() {
        LoginResponse response = Settings.getActiveLogin(getApplicationContext());
        if (response != null && mCheckLoginTask == null) {
            mCheckLoginTask = new CheckLoginTask(this);
            mCheckLoginTask.execute(response.userId);
        }
    }



    public void onNewClick (View view) {
        showProgress();
        // The progress bar stays visible until CreateUserTask or onConnectionFailed hides it.
        googleSignIn();
    }
    public void onLoginClick(View view) {
        startActivityForResult(LoginActivity.class);
    }
    private class CheckLoginTask extends AsyncTask<Long, Void, LoginResponse> {
        private String deviceId;

        @Override
        protected void onPostExecute(LoginResponse result) {
            onLoginResult(result);
        }

        @Override
        protected LoginResponse doInBackground(Long... args) {
            return fetchLogin(args);
        }

        /**
         * The device id is read here on the UI thread so the background login doesn't need a
         * Context.
         */
        public CheckLoginTask(Context context) {
            deviceId = Settings.getDeviceId(context);
        }

        protected LoginResponse fetchLogin(Long... userId) {
            final long id = userId[0];
            // Waits at most 4 × 500 ms = 2 s for SkijumpApplication.campaign to be set, then logs
            // in whether or not it has appeared.
            for (int i = 0 ; i < 4 && SkijumpApplication.campaign == null ; i++) {
                Helper.sleep(500);
            }
            return Server.loginIfExist(deviceId, id);
        }

        protected void onLoginResult(LoginResponse loginResponse) {
            mCheckLoginTask = null;
            hideProgress();

            // With no reply the check flag stays false, so the app waits on the retry dialog
            // instead of moving on.
            if (loginResponse == null) {
                showConnectionFailedDialog();
            } else {
                if (loginResponse.isOk()) {
                    Settings.storeLoginSetActive(WelcomeActivity.this, loginResponse);
                    SkijumpApplication.currentLogin = loginResponse;
                    mCheckLoginDone = true;
                    proceedIfReady();
                } else {
                    Helper.debugToast(WelcomeActivity.this, "Login uuid not exists");
                    mCheckLoginDone = true;
                    proceedIfReady();
                }
            }
        }
    }

    /**
     * Branch order matters, and a confirmed login wins over stored accounts. Example: splash done,
     * check done and currentLogin set opens the game. Splash done with the accounts flag opens
     * accounts. Splash done and check done with no login hides the splash and then opens accounts
     * or stays on the sign-in buttons.
     */
    private void proceedIfReady() {
        if (mSplashDone && mCheckLoginDone && SkijumpApplication.currentLogin != null) {
            GameActivity.start(WelcomeActivity.this);
            finish();
        } else if (mSplashDone && mProceedToAccounts) {
            AccountsActivity.start(WelcomeActivity.this, AccountsActivity.DIALOG_NONE);
            finish();
        } else if (mSplashDone && mCheckLoginDone) {
            mSplash.setVisibility(View.GONE);

            // For example, the active login was rejected by the server while other stored logins
            // remain.
            if (Settings.hasStoredLogin(getApplicationContext())) {
                startActivity(AccountsActivity.class);
                finish();
            } else {
                Helper.debugToast(this, "mem: " + Helper.getTotalMem(this));
                // warn on devices with less than 1 GiB of memory
                if (Helper.getTotalMem(this) < 1073741824L) {
                    showLowMemoryWarning();
                }
            }
        }
    }

    private void showLowMemoryWarning() {
        // Continue only dismisses the dialog; Exit finishes this activity.
        final MyDialog dialog = new MyDialog(this, getString(R.string.low_memory_warning));
        dialog.setOkButton(R.string.app_continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setNoButton(R.string.app_exit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.setMinWidth(500);
        dialog.show();
    }

    private class InitTask extends AsyncTask<String, Void, Response> {
        public InitTask() {
        }

        @Override
        protected void onPostExecute(Response result) {
            onInitResult(result);
        }

        @Override
        protected Response doInBackground(String... args) {
            return initUser(args);
        }

        protected Response initUser(String... data) {
            return Server.initUser("","","");
        }

        protected void onInitResult(Response response) {

        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The sign-in flow is driven by the sign-in intent, not by this callback, so it only logs.
        Log.e("HUPS","onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("HUPS","onConnectionSuspended");

    }

    private void showConnectionFailedDialog() {
        final MyDialog dialog = new MyDialog(this, getString(R.string.no_internet));
        // Retry works because onLoginResult has already cleared mCheckLoginTask, so the guard in
        // checkLastLogin passes again.
        dialog.setOkButton(R.string.btn_retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkLastLogin();
            }
        });
        // Cancelling the dialog closes the screen; touching outside it is disabled so it can't be
        // cancelled that way.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Releases the splash music, removes the splash timer and cancels pending login and create-user
     * tasks before the screen goes away.
     */
    @Override
    protected void onDestroy() {
        mSplash.removeCallbacks(mSplashRunnable);
        mPlayer = releasePlayer(mPlayer);
        cancelTask(mCheckLoginTask);
        cancelTask(mCreateUserTask);
        super.onDestroy();
    }
}
