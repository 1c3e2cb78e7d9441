/*
 * Lists up to two stored accounts (slots 1 and 2) with name, level, a connection label and an
 * avatar, and lets the user open, remove or add an account. Opening a slot runs CheckLoginTask in
 * the background with the stored user id; its result goes back on the UI thread to onLoginResult,
 * which either opens GameActivity through openAccount or shows an error. The mCheckLoginTask field
 * is shared between the click handler and the task, so only one check runs at a time. Each change
 * to the stored logins is followed by updateLayout, which sends the user to WelcomeActivity once
 * both slots are empty.
 */
package com.renririx.skijumpmania3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.Settings;
import com.renririx.skijumpmania3.SkijumpApplication;
import com.renririx.skijumpmania3.server.LoginResponse;
import com.renririx.skijumpmania3.server.Server;
import com.renririx.skijumpmania3.tools.Helper;
import com.renririx.skijumpmania3.tools.MyDialog;

import java.util.Objects;

public class AccountsActivity extends MyActivity {

    public static final String DIALOG_NONE = "none";
    public static final String DIALOG_TIMEOUT = "timeout";
    public static final String DIALOG_LOGOUT = null;
    private TextView mAccount1Title;
    private TextView mAccount1Level;
    private TextView mAccount1Connection;
    private ImageView mAccount1Image;
    private TextView mAccount2Title;
    private TextView mAccount2Level;
    private TextView mAccount2Connection;
    private ImageView mAccount2Image;

    private CheckLoginTask mCheckLoginTask;

    /**
     * The dialogToShow value is read back in onCreate to decide which message, if any, to show on
     * arrival.
     */
    public static void start(Activity fromActivity, String dialogToShow) {
        Intent intent = new Intent(fromActivity, AccountsActivity.class);
        intent.putExtra("dialog", dialogToShow);
        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        mAccount1Title = (TextView) findViewById(R.id.account1_title);
        mAccount1Level = (TextView) findViewById(R.id.account1_level);
        mAccount1Connection = (TextView) findViewById(R.id.account1_mail);
        mAccount1Image = (ImageView) findViewById(R.id.account1_image);
        mAccount2Title = (TextView) findViewById(R.id.account2_title);
        mAccount2Level = (TextView) findViewById(R.id.account2_level);
        mAccount2Connection = (TextView) findViewById(R.id.account2_mail);
        mAccount2Image = (ImageView) findViewById(R.id.account2_image);
        // Runs before the dialog check, so when no accounts are stored the screen already finishes
        // here and hands over to WelcomeActivity.
        updateLayout();

        String dialogToShow = getIntent().getStringExtra("dialog");
        if (Objects.equals(DIALOG_LOGOUT, dialogToShow)) {
            showMessage(R.string.sign_out);
        } else if (DIALOG_TIMEOUT.equals(dialogToShow)) {
            showMessage(R.string.no_internet);
        }
    }

    /**
     * A null login hides its slot, and the add button stays visible while at least one slot is
     * free.
     */
    private void updateLayout() {
        LoginResponse login1 = Settings.getLogin(getApplicationContext(), 1);
        LoginResponse login2 = Settings.getLogin(getApplicationContext(), 2);
        findViewById(R.id.account1_layout).setVisibility(login1 == null ? View.GONE : View.VISIBLE);
        findViewById(R.id.account2_layout).setVisibility(login2 == null ? View.GONE : View.VISIBLE);
        findViewById(R.id.add_button).setVisibility(login1 != null && login2 != null ? View.GONE : View.VISIBLE);
        if (login1 != null) {
            mAccount1Title.setText(login1.name);
            mAccount1Level.setText("" + login1.level);
            ((TextView) findViewById(R.id.account1_connection)).setText(getString(R.string.accnt_connect));
            mAccount1Connection.setText(getConnectionStr(login1));
            Glide.with(this).load(Server.getAvatarUrl(login1)).into(mAccount1Image);
        }
        if (login2 != null) {
            mAccount2Title.setText(login2.name);
            mAccount2Level.setText("" + login2.level);
            ((TextView) findViewById(R.id.account2_connection)).setText(getString(R.string.accnt_connect));
            mAccount2Connection.setText(getConnectionStr(login2));
            Glide.with(this).load(Server.getAvatarUrl(login2)).into(mAccount2Image);
        }
        if (login1 == null && login2 == null) {
            // With no accounts left there is nothing to list, so this screen is replaced rather
            // than shown empty.
            WelcomeActivity.start(this, true);
            finish();
        }
    }

    /**
     * The first matching rule wins: a device-login email gives "#" plus the user id (userId 42
     * gives "#42"), then a Facebook name other than "-", then any email; with none of these the
     * label is empty.
     */
    private String getConnectionStr(LoginResponse loginResponse) {
        if (!Helper.nullOrEmpty(loginResponse.email) && loginResponse.email.contains("devicelogin.example")) {
            return "#" + Long.toString(loginResponse.userId);
        } else if (!Helper.nullOrEmpty(loginResponse.fbName) && !loginResponse.fbName.equals("-")) {
            return "FB " + "\u2013" + " " + loginResponse.fbName;
        } else if (!Helper.nullOrEmpty(loginResponse.email)) {
            return "Web " + "\u2013" + " " + loginResponse.email;
        } else {
            return "";
        }
    }

    public void onAccount1Click(View view) {
        checkLogin(1);
    }

    public void onAccount2Click(View view) {
        checkLogin(2);
    }

    public void onAccount1LeaveClick(View view) {
        showLeaveAccountDialog(1);
    }

    public void onAccount2LeaveClick(View view) {
        showLeaveAccountDialog(2);
    }

    /**
     * The OK listener dismisses the dialog before leaving, and the loginId parameter is captured
     * by the anonymous listener.
     */
    private void showLeaveAccountDialog(int loginId) {
        MyDialog dialog = new MyDialog(this, getString(R.string.disconnect_conf));
        dialog.setOkButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                leaveAccount(loginId);
            }
        });
        dialog.setNoButton(R.string.no, null);
        dialog.show();
    }

    /**
     * Storing null clears the slot; the following updateLayout hides it and, if it was the last
     * account, moves on to WelcomeActivity.
     */
    private void leaveAccount(int loginId) {
        Settings.storeLogin(getApplicationContext(), null, loginId);
        updateLayout();
    }

    public void onAddClick(View view) {
        startActivityForResult(LoginActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1000 closes this screen; any other result leaves the list showing.
        if (resultCode == 1000) {
            finish();
        }
    }

    private void checkLogin(int loginId) {
        LoginResponse loginResponse = Settings.getLogin(getApplicationContext(), loginId);
        // A non-null task means a check is already running, so further clicks are ignored until
        // onLoginResult clears the field.
        if (mCheckLoginTask == null) {
            mCheckLoginTask = new CheckLoginTask(this, loginId);
            mCheckLoginTask.execute(loginResponse.userId);
        }
    }

    /**
     * Saves the chosen slot as active and publishes the login through the static
     * SkijumpApplication.currentLogin before GameActivity starts.
     */
    private void openAccount(int loginId, LoginResponse loginResponse) {
        Settings.storeActiveLoginId(getApplicationContext(), loginId);
        SkijumpApplication.currentLogin = loginResponse;
        startActivity(GameActivity.class);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The task may still be running, or may be null if none was started.
        cancelTask(mCheckLoginTask);
        super.onDestroy();
    }

    /**
     * The device id is read in the constructor on the UI thread, so doInBackground only uses the
     * stored value.
     */
    private class CheckLoginTask extends AsyncTask<Long, Object, LoginResponse> {
        private String deviceId;
        private int loginId;

        public CheckLoginTask(Context context, int loginId) {
            this.deviceId = Settings.getDeviceId(context);
            this.loginId = loginId;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected LoginResponse doInBackground(Long... params) {
            return fetchLogin(params);
        }

        @Override
        protected void onPostExecute(LoginResponse result) {
            onLoginResult(result);
        }

        protected LoginResponse fetchLogin(Long[] params) {
            long userId = params[0];
            return Server.loginIfExist(deviceId, userId);
        }

        protected void onLoginResult(LoginResponse result) {
            // Cleared first so a new check can start after any outcome; a null result is treated
            // as no connection, and a response that is not ok as a failed sign-in.
            mCheckLoginTask = null;
            hideProgress();
            if (result == null) {
                showMessage(R.string.no_internet);
            } else {
                if (result.isOk()) {
                    openAccount(loginId, result);
                } else {
                    showMessage(R.string.enter_fail);
                }
            }
        }
    }
}
