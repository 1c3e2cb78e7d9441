/*
 * Hosts the game as a web page inside a Web view and turns certain page navigations into native
 * actions: logout, rewarded video, offer purchases, settings and external links.
 * shouldOverrideUrlLoading and onPageFinished act as the dispatch point; they start background
 * tasks, BuyHelper purchases or other activities, and onActivityResult routes the results back
 * into the web view. The rewarded-video flow is a chain: PlayVideoIfAbleTask checks with the
 * server, then GetVideoTokenTask or NoVideoTask runs, the ad returns with request code 5678, and
 * EndVideoTask reports completion with the stored token. Music follows the loading overlay and
 * mini-game pages, and the back key first returns to the home page and then needs a second press
 * within the timeout to exit.
 */
package com.renririx.skijumpmania3.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.utils.testsuite.IntegrationAnalysisListener;
import com.fyber.utils.testsuite.IntegrationAnalyzer;
import com.fyber.utils.testsuite.IntegrationReport;
import com.fyber.utils.testsuite.MediationBundleInfo;
import com.renririx.skijumpmania3.BL;
import com.renririx.skijumpmania3.Languages;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.SkijumpApplication;
import com.renririx.skijumpmania3.Web;
import com.renririx.skijumpmania3.billing.IabHelper;
import com.renririx.skijumpmania3.notifications.NotificationsRegistrationIntentService;
import com.renririx.skijumpmania3.server.Response;
import com.renririx.skijumpmania3.server.Server;
import com.renririx.skijumpmania3.server.VideoTokenResponse;
import com.renririx.skijumpmania3.tools.BuyHelper;
import com.renririx.skijumpmania3.tools.Helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

public class GameActivity extends MyActivity implements Web.WebInterface, BuyHelper.BuyInterface {
    /**
     * Window in milliseconds during which a second back press counts; onBackPressed clears
     * mDoubleBackToExitPressedOnce after it.
     */
    private static final long DOUBLE_BACK_TIMEOUT_FOR_EXIT = 2000;
    private boolean mDoubleBackToExitPressedOnce = false;
    /**
     * True while a live or task page is shown; onPageFinished uses it so music is paused or
     * resumed once per transition rather than on every page load.
     */
    private boolean mIsInMiniGame = false;
    /**
     * Non-null while a logout request is running; it prevents a second logout from starting and is
     * cancelled in onDestroy.
     */
    private LogoutTask mLogoutTask;
    private View mProgress;
    private Web mWeb;
    private BuyHelper mBuyHelper;

    /**
     * Set by the rewarded-video request callbacks in onResume; null means no ad is ready, which
     * sends the video flow to NoVideoTask instead of GetVideoTokenTask.
     */
    private Intent rewardedVideoIntent = null;
    private String videoRewardUrl;
    /**
     * Token received in GetVideoTokenTask and sent back by EndVideoTask after the user completes
     * the video.
     */
    private String videotoken;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * SINGLE_TOP means an existing instance already on top receives onNewIntent instead of a new
     * instance being created.
     */
    public static void start(Activity activity) {
        Intent i = new Intent(activity, GameActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // Without a login there is nothing to play, so the user is sent to the welcome screen and
        // setup stops here; later code such as purchaseOffer reads currentLogin.userId and relies
        // on this check.
        if (SkijumpApplication.currentLogin == null) {
            startActivity(WelcomeActivity.class);
            finish();
            return;
        }

        ViewGroup contentView = (ViewGroup) findViewById(R.id.main_content);

        // Set up progress bars
        mProgress = findViewById(R.id.progress);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        // Tints the spinner by applying a multiply color filter to its indeterminate drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(0xffde1a1a, PorterDuff.Mode.MULTIPLY);

        // Check if need to enable notifications.
        if (Settings.hasUserEnabledNotifications(this) == true && Settings.isNotificationsRegistered(this) == false) {
            NotificationsRegistrationIntentService.register(getApplicationContext());
        }

        // Set up buy helper
        mBuyHelper = new BuyHelper(this, this);

        // Set up web view.
        mWeb = new Web(this, this);
        // Inserted at index 0 so the web view is drawn below the other children of main_content.
        contentView.addView(mWeb.getView(), 0);

        loadPage(BL.GAME_URL);
    }

    /**
     * Shows the loading overlay and loading music before loading; onLoadStopped hides them again.
     * Does nothing if the web view was never created.
     */
    private void loadPage(String url) {
        if (mWeb == null) return;

        showBigProgress(true);
        mWeb.loadUrl(url);

        // 30 seconds timeout check of the page load; the progress bar is left as it is.
        mProgress.postDelayed(new Runnable() {
            @Override
            public void run() {
                // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), hence the version check
                // before calling it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
                if (mProgress == null || mProgress.getVisibility() == View.GONE) return;
            }
        }, 30000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs the ad SDK integration check on every resume and only logs the started mediation
        // networks or the failure reason.
        IntegrationAnalyzer.analyze(new IntegrationAnalysisListener() {
            @Override
            public void onAnalysisSucceeded(final IntegrationReport report) {
                for (MediationBundleInfo bundle : report.getStartedBundles()) {
                    Log.d("FYBER", bundle.getNetworkName());
                }
            }

            @Override
            public void onAnalysisFailed(IntegrationAnalyzer.FailReason reason) {
                Log.e("FYBER", reason.getMessage());
            }
        });

        // A new rewarded-video request on each resume keeps rewardedVideoIntent current: an
        // available ad stores its Intent, and no ad or a request error clears it.
        RewardedVideoRequester.create(new RequestCallback() {
            @Override
            public void onAdAvailable(Intent intent) {
                GameActivity.this.rewardedVideoIntent = intent;
                Log.d("FYBER", "Offers are available");
            }

            @Override
            public void onAdNotAvailable(AdFormat adFormat) {
                GameActivity.this.rewardedVideoIntent = null;
                Log.d("FYBER", "No ad available");
            }

            @Override
            public void onRequestError(RequestError requestError) {
                GameActivity.this.rewardedVideoIntent = null;
                Log.d("FYBER", "Something went wrong with the request: " + requestError.getDescription());
            }
        }).request(this);

        if (mWeb != null) mWeb.onResume();

        // If the app language changed while the activity was away, the game page is reloaded and
        // the new locale applied.
        if (!getCurrentLocale().toString().equals(Languages.getAppLocale().toString())) {
            Helper.debugToast(this, "Changed locale, reloading page!");
            loadPage(BL.GAME_URL);
            applyLocale();
        }

        resumeMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mWeb != null) mWeb.onPause();

        pauseMusic();
    }

    /**
     * Besides toggling the overlay, swaps music: it stops the current track and, when music is
     * enabled, plays the loading track while true or the game track while false.
     */
    private void showBigProgress(boolean enabled) {
        mProgress.setVisibility(enabled ? View.VISIBLE : View.GONE);

        // Music
        stopMusic();
        if (Settings.isMusicEnabled(this)) {
            playMusic(enabled ? R.raw.loading : R.raw.game);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        Log.d("TEST", "override: "+url);
        if (url.startsWith(BL.LOGOUT_URL)) {
            // Detect logout event. Wait for this event
            Helper.debugToast(this, "Logout detected!");
            // Starts only one logout task at a time and only while a user is logged in; the URL is
            // consumed either way.
            if (SkijumpApplication.currentLogin != null && mLogoutTask == null) {
                mLogoutTask = new LogoutTask();
                mLogoutTask.execute();
            }
            return true;
        }

        if (url.equals("powerplaystudio://skijumpmania3")) {
            // Ignore this URL.
            return true;
        }
        // A rewarded video request from the page: the URL is handed to PlayVideoIfAbleTask, which
        // starts the rest of the video chain.
        if(url.contains("/api/video"))
        {
            videoRewardUrl = url;
            Log.d("FYBER", url);
            new PlayVideoIfAbleTask().execute(url);
            return true;
        }

        // UI switch URLs are only logged and consumed, never loaded.
        if(url.contains("/api/uiSwitch"))
            {
            if(url.contains("true"))
            {
            Log.d("UISWITCH", "UI Switch: true");
            }
            else
            {
                Log.d("UISWITCH", "UI Switch: false");
            }
            return true;
            }

        // Site URLs load in the web view, except license and privacy pages, which fall through
        // with all other URLs to the external browser.
        if (url.contains("skijumpmania3.com") && !url.startsWith(BL.LICENSE_URL) && !url.startsWith(BL.PRIVACY_URL)) {
            // Our URL, don't intercept. Web will handle it.
            return false;
        }

        Helper.browseURL(this, url);
        return true;    // Handled the url
    }

    @Override
    public void onPageFinished(String url) {
        Log.d("TEST", "page finished: "+url);
        if (url.contains("/settings/settings/")) {
            // Load settings panel
            if (isActivityResumed()) onSettingsClick(null);
            if (mWeb != null) mWeb.goBack();
        } else if (url.contains("/api/IndividualOffer/")) {
            Helper.debugToast(this, "Offer!");
            Log.d("PURCHASE", url);

            // This is an offer. Process it.
            Pattern pattern = Pattern.compile(".*/api/IndividualOffer/pack:([^/]*)/offer:([^/]*).*");
            Matcher matcher = pattern.matcher(url);
            if (matcher.matches()) {
                Helper.debugToast(this, "Matched!");

                // Found offer id.
                purchaseOffer(matcher.group(1), matcher.group(2), url);
            } else {
                pattern = Pattern.compile(".*/api/IndividualOffer/pack:([^/]*)/");
                matcher = pattern.matcher(url);
                if (matcher.matches()) {
                    purchaseOffer(matcher.group(1), null, url);
                }
            }
            if (mWeb != null) mWeb.goBack();
        } else if (url.contains("live/index") && !mIsInMiniGame) {
            // Do not pause music for second Mini-game page
            mIsInMiniGame = true;
            pauseMusic();
        }

        // A page containing none of live, task/flash or task/training ends mini-game mode and
        // resumes the music.
        if ((!url.contains("live/index") && !url.contains("live") && !url.contains("live/index") && !url.contains("task/flash") && !url.contains("task/training"))
                && mIsInMiniGame) {
            mIsInMiniGame = false;
            resumeMusic();
        }

        // Entering any of those pages starts mini-game mode and pauses the music; the flag makes
        // both blocks act only when the state changes.
        if ((url.contains("live/index") || url.contains("live") || url.contains("task/flash") || url.contains("task/training"))
                && !mIsInMiniGame) {
            mIsInMiniGame = true;
            pauseMusic();
        }

    }

    @Override
    public void onLoadStopped(String url) {
        // Ignore preloaded pages
        if (url.contains("preload_page=true")) return;

        // Dismiss progress
        if (mProgress != null && mProgress.getVisibility() == View.VISIBLE) showBigProgress(false);
    }

    public void onFriendsClick(View button) {
        Helper.toast(this, R.string.friends_unavailable_info);
    }

    public void onPremiumClick(View button) {
        mWeb.loadUrl(BL.GAME_URL + "/#/premium/shop/");
    }

    public void onSettingsClick(View button) {
        // Request code 200 marks settings results in onActivityResult.
        startActivityForResult(SettingsActivity.class, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // From settings, result 1003 enables additional settings and opens the mobile settings
        // page; 1004 disables them and goes back in the web view.
        if (requestCode == 200 && resultCode == 1003) {
            setAllowAdditionalSettings(true);
            mWeb.loadUrl(BL.PROTOCOL + BL.SERVER + ".skijumpmania3.com/#/settings/mobileSettings/");
        }

        if (requestCode == 200 && resultCode == 1004) {
            setAllowAdditionalSettings(false);
            mWeb.goBack();
        }

        // Request code 5678 is the rewarded video started in GetVideoTokenTask; only a completed
        // video (CLOSE_FINISHED) is reported to the server, through EndVideoTask.
        if (resultCode == RESULT_OK && requestCode == 5678) {
            // Handle the response to a video request here
            String status = data.getStringExtra("ENGAGEMENT_STATUS");
            switch(status){
                case "CLOSE_FINISHED":
                    Log.d("FYBER", "The video ad was dismissed because the user completed it");
                    new EndVideoTask().execute();
                    break;
                case "ERROR":
                    Log.d("FYBER", "The video ad was dismissed error during playing");
                    break;
                case "CLOSE_ABORTED":
                    Log.d("FYBER", "The video ad was dismissed because the user explicitly closed it");
                    break;
            }
        }

        // These result codes are checked for any request code: 1001 ends the game and opens the
        // accounts screen, and 1002 shows the thank-you page.
        if (resultCode == 1001) {
            finish();
            startActivity(AccountsActivity.class);
        } else if (resultCode == 1002) {
            loadPage(BL.THANK_YOU_URL);
        }

        if (mBuyHelper != null) mBuyHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Helper.debugToast(this, "onNewIntent");
        // With SINGLE_TOP, intents sent to the running instance arrive here and are forwarded to
        // the web view.
        if (mWeb != null) mWeb.onNewIntent(intent);
    }

    /**
     * The progress shown here stays until BuyHelper calls purchaseSuccess or purchaseError, which
     * hide it. Requires currentLogin to be set; the user id is passed as a string.
     */
    private void purchaseOffer(String pack, String offer, String url) {
        showProgress();

        String sku = getSkuFromPack(pack);
        String userId = "" + SkijumpApplication.currentLogin.userId;

        mBuyHelper.purchase(sku, userId, offer, url);
    }

    /**
     * Maps the page's pack name to a store SKU: only "pack1" changes, to "pack01", and any other
     * name is used unchanged.
     */
    private String getSkuFromPack(String pack) {
        if (pack.equals("pack1")) return "pack01";
        return pack;
    }

    @Override
    public void purchaseInventoryLoaded() {
    }

    @Override
    public void purchaseError(int errorCode) {
        // errorCode is compared with the absolute values of the helper's constants, so the
        // cancelled and missing-token cases are recognized as positive codes and produce no
        // dialog.
        hideProgress();

        // Don't show an error for these codes
        if (errorCode == Math.abs(IabHelper.IABHELPER_USER_CANCELLED)) return;
        if (errorCode == Math.abs(IabHelper.IABHELPER_MISSING_TOKEN)) return;

        showMyDialog(getString(R.string.premium_buy_failed) + " (" + errorCode + ")");
    }

    @Override
    public void purchaseSuccess() {
        hideProgress();
        // Show page to indicate that purchase has been handled.
        loadPage(BL.THANK_YOU_URL);
    }


    public void onMenuClick(View menuButton) {
        // Not implemented.
    }


    // Override back key, so that press twice will exit app. When only once, app is navigating inside the page.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of the back key is turned into onBackPressed and consumed; every other
        // event goes through normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Order matters: while the loading overlay is visible, back quits at once; on any page
        // other than the two home pages or a live/index page, it goes to the home page; otherwise
        // the first press shows a hint and arms the flag, and a second press within
        // DOUBLE_BACK_TIMEOUT_FOR_EXIT calls exit.
        if (mProgress != null && mProgress.getVisibility() == View.VISIBLE) {
            quitApp();
            return;
        }

        if (mWeb != null) {
            String url = mWeb.getCurrentUrl();
            if (url != null && !url.equals(BL.HOME_PAGE_URL) && !url.equals(BL.HOME_PAGE2_URL) && !url.contains("live/index")) {
                // Go to home page url
                mWeb.loadUrl(BL.HOME_PAGE2_URL);
                return;
            }
        }

        if (mDoubleBackToExitPressedOnce) exit();
        else {
            mDoubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.app_back_exit_info, Toast.LENGTH_SHORT).show();

            // Disarms the double-press flag after 2000 ms, so a later single press only shows the
            // hint again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDoubleBackToExitPressedOnce = false;
                }
            }, DOUBLE_BACK_TIMEOUT_FOR_EXIT);
        }
    }

    /**
     * A live/index page is sent to the home page instead of quitting; with no web view or no
     * current URL the app quits.
     */
    private void exit() {
        String url = null;
        if (mWeb != null) url = mWeb.getCurrentUrl();

        // Check current url if it's a mini-game page.
        if (url == null) quitApp();
        else {
            if (url.contains("live/index")) {

                mWeb.loadUrl(BL.HOME_PAGE2_URL);

                return;

            } else {
                quitApp();
            }
        }
    }

    /**
     * Clears only the in-memory login, so a new onCreate sends the user to the welcome screen;
     * unlike LogoutTask it does not call Settings.logout.
     */
    private void quitApp() {
        // Logout
        SkijumpApplication.currentLogin = null;

        finish();
    }

    @Override
    protected void onDestroy() {
        // Stop music
        stopMusic();

        if (mWeb != null) {
            mWeb.destroyView();
        }
        cancelTask(mLogoutTask);
        if (mBuyHelper != null) {
            mBuyHelper.onDestroy();
            mBuyHelper = null;
        }
        super.onDestroy();
    }

    // ---
    // Task to log out from server
    // ---

    private class LogoutTask extends AsyncTask<Void, Void, Response> {
        @Override
        protected Response doInBackground(Void... voids) {
            return callLogout(voids);
        }

        @Override
        protected void onPostExecute(Response response) {
            onLogoutResult(response);
        }

        /**
         * Runs on the background thread, so the network call stays off the main thread.
         */
        protected Response callLogout(Void... voids) {
            return Server.logout();
        }

        /**
         * Runs on the main thread; it clears mLogoutTask, then logs out locally whether or not the
         * server call succeeded, and opens the accounts screen.
         */
        protected void onLogoutResult(Response response) {
            mLogoutTask = null;

            // Don't care about result at this moment
            if (response != null && response.isOk()) Helper.debugToast(GameActivity.this, "Logout ok");
            else Helper.debugToast(GameActivity.this, "Logout fail");

            // Remove data from phone and go to accounts screen
            SkijumpApplication.currentLogin = null;
            Settings.logout(GameActivity.this);
            startActivity(AccountsActivity.class);
            finish();
        }
    }


    /**
     * First step of the rewarded video: asks the server, using the page's video URL, whether a
     * video may be played. An OK reply continues with GetVideoTokenTask if an ad Intent is ready
     * and with NoVideoTask if not; a null reply shows the no-internet message; any other reply
     * ends the flow.
     */
    private class PlayVideoIfAbleTask extends AsyncTask<String, Void, Response> {
        @Override
        protected Response doInBackground(String... videoRewardUrl) {
            return checkVideoPlayable(videoRewardUrl);
        }

        @Override
        protected void onPostExecute(Response response) {
            onPlayVideoCheckResult(response);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        protected Response checkVideoPlayable(String ... videoRewardUrl) {
            return Server.getIfCanPlayVideo(videoRewardUrl[0]);
        }

        protected void onPlayVideoCheckResult(Response response) {
            hideProgress();
            if (response == null) showMessage(R.string.no_internet);
            else if(response.isOk())
            {
                if(rewardedVideoIntent!= null)
                {
                    new GetVideoTokenTask().execute();
                }
                else
                {
                    new NoVideoTask().execute();
                }

            }
            }
    }

    /**
     * Fetches a token, stores it in videotoken for EndVideoTask, then launches the ad with request
     * code 5678. If the launch throws or the server refuses, the video reward modal is loaded in
     * the web view instead.
     */
    private class GetVideoTokenTask extends AsyncTask<String, Void, VideoTokenResponse> {
        @Override
        protected VideoTokenResponse doInBackground(String... params) {
            return requestVideoToken(params);
        }

        @Override
        protected void onPostExecute(VideoTokenResponse response) {
            onVideoTokenResult(response);
        }


        @Override
        protected void onPreExecute() {
            showProgress();
        }

        protected VideoTokenResponse requestVideoToken(String... params) {
            return Server.sendStartVideoRequest();
        }

        protected void onVideoTokenResult(VideoTokenResponse response) {
            hideProgress();
            if (response == null) showMessage(R.string.no_internet);
            else if(response.isOk())
            {

                videotoken=response.getToken();
                try {
                    startActivityForResult(rewardedVideoIntent, 5678);
                }
                catch  (Exception e){
                    mWeb.loadUrl(BL.PROTOCOL+BL.SERVER+".skijumpmania3.com/#/modals/videoReward/");
                    Log.d("JESUS", e.getMessage());
                    Log.d("JESUS", e.getStackTrace().toString());
                }


            }
            else
            {
                mWeb.loadUrl(BL.PROTOCOL+BL.SERVER+".skijumpmania3.com/#/modals/videoReward/");
            }
        }
    }



    /**
     * Sends the stored token after a completed video; on an OK reply it loads the video reward
     * modal in the web view, and other replies are only logged.
     */
    private class EndVideoTask extends AsyncTask<String, Void, Response> {
        @Override
        protected Response doInBackground(String... params) {
            return sendEndVideo(params);
        }

        @Override
        protected void onPostExecute(Response response) {
            onEndVideoResult(response);
        }


        @Override
        protected void onPreExecute() {
            showProgress();
        }

        protected Response sendEndVideo(String... params) {
            return Server.sendEndVideoRequest(videotoken);
        }

        protected void onEndVideoResult(Response response) {
            hideProgress();
            if (response == null) showMessage(R.string.no_internet);
            else if(response.isOk())
            {
                Log.d("FYBER", "successful call to endVideo");
                mWeb.loadUrl(BL.PROTOCOL+BL.SERVER+".skijumpmania3.com/#/modals/videoReward/");
            }
            else{Log.d("FYBER", "failed call to endVideo");

            }

        }
    }


    /**
     * Tells the server that no ad was available; on an OK reply it loads the video reward modal in
     * the web view.
     */
    private class NoVideoTask extends AsyncTask<String, Void, Response> {
        @Override
        protected Response doInBackground(String... params) {
            return sendNoVideo(params);
        }

        @Override
        protected void onPostExecute(Response response) {
            onNoVideoResult(response);
        }


        @Override
        protected void onPreExecute() {
            showProgress();
        }

        protected Response sendNoVideo(String... params) { return Server.sendNoVideoRequest(); }

        protected void onNoVideoResult(Response response) {
            hideProgress();
            if (response == null) showMessage(R.string.no_internet);
            else if(response.isOk())
            {
                Log.d("FYBER", "no video request is true");
                mWeb.loadUrl(BL.PROTOCOL+BL.SERVER+".skijumpmania3.com/#/modals/videoReward/");
                }
        }
    }

}
