/*
 * Asks the server to reset the password for the entered email and reports the outcome in a
 * message. A click starts ForgotPassTask unless one is already running; the task sends the request
 * in the background, then clears mForgotPassTask and picks a message on the UI thread.
 */
package com.renririx.skijumpmania3.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renririx.skijumpmania3.R;
import com.renririx.skijumpmania3.server.Response;
import com.renririx.skijumpmania3.server.Server;

public class ForgotPassActivity extends MyActivity {

    /**
     * Passed as the format argument of lost_pw_text4, so it is a string rather than a number.
     */
    private static final String RESET_TIMEOUT_MINUTES = "30";
    private EditText mEmailText;
    private ForgotPassTask mForgotPassTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass_new);
        mEmailText = (EditText) findViewById(R.id.email_text);
    }

    public void onSendClick(View view) {
        // Repeated taps while a request is in flight are ignored; the field is reset in
        // onResetResult.
        if (mForgotPassTask == null) {
            mForgotPassTask = new ForgotPassTask();
            mForgotPassTask.execute(mEmailText.getText().toString());
        }
    }

    @Override
    protected void onDestroy() {
        // The task may still be running, or may be null if none was started.
        cancelTask(mForgotPassTask);
        super.onDestroy();
    }

    private class ForgotPassTask extends AsyncTask<String, Object, Response> {
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Response doInBackground(String... params) {
            return resetPassword(params);
        }

        @Override
        protected void onPostExecute(Response result) {
            onResetResult(result);
        }

        protected Response resetPassword(String[] params) {
            String email = params[0];
            return Server.resetPassword(email);
        }

        protected void onResetResult(Response result) {
            mForgotPassTask = null;
            hideProgress();
            // A null result means no answer arrived; error code 2 shows a dialog that includes the
            // wait in minutes, and any other failure shows the generic message.
            if (result == null || !result.isOk()) {
                if (result == null) {
                    showMessage(R.string.no_internet);
                } else if (result.error == 2) {
                    // a reset was already requested recently
                    showMyDialog(getString(R.string.lost_pw_text4, RESET_TIMEOUT_MINUTES));
                } else {
                    showMessage(R.string.lost_pw_text3);
                }
            } else {
                showMessage(R.string.lost_pw_text2);
            }
        }
    }
}
