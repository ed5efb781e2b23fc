/*
 * Drives password reset: a static entry point asks the server to send a reset, and if the server
 * chooses SMS, starts this activity to take the code. The activity plugs its own requests into
 * VerifySMSActivity's resend and submit hooks, using the email passed as an extra. onDone either
 * moves on to NewPasswordActivity with the typed code or falls back to a reset email. Results are
 * forwarded, so whoever started this screen receives what NewPasswordActivity reports.
 */
package com.tellenix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.tellenix.db.DB;
import com.tellenix.db.UICallback;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.remit.util.MixpanelTracker;
import com.tellenix.util.WaveApp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ResetPasswordActivity extends VerifySMSActivity {

    /**
     * Tracks the start and starts the completion timer, then always asks first for an SMS reset;
     * the server decides in its reply whether SMS is used.
     */
    static public void startResetPassword(final Activity context, DB db, String email, String source) {
        MixpanelTracker tracker = WaveApp.get(context).getTracker();
        tracker.track("reset: started", "source", source);
        tracker.startTimer("reset: completed");
        tracker.track("forgot password", "source", getOldSource(source));
        makeForgotRequest(context, db, email, source, true);
    }

    /**
     * Posts to a/forgot with use_sms "1" or "0". When the reply's result is "ok", method "mobile"
     * starts this activity on the given context with request code 3, passing the source, email and
     * mobile; any other method only shows a toast. A reply without "ok" shows its text field, or
     * "Unknown error." when that is absent.
     */
    static private void makeForgotRequest(final Activity context, final DB db, final String email, final String source, boolean sms) {
        final MixpanelTracker tracker = WaveApp.get(context).getTracker();
        final JSONObject params = new JSONObject();
        params.put("email", email);
        params.put("use_sms", sms ? "1" : "0");

        db.getDBClient().newCall("POST", "a/forgot", params).enqueue(new UICallback.Builder().activity(context).callback(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                JSONObject result = (JSONObject) JSONValue.parse(responseString);
                if (JsonUtil.getString(result, "result", "").equals("ok")) {
                    String method = JsonUtil.getString(result, "method", "");
                    if (method.equals("mobile")) {
                        Intent intent = new Intent(context, ResetPasswordActivity.class);
                        intent.putExtra("SOURCE", source);
                        intent.putExtra("EMAIL", email);
                        intent.putExtra("MOBILE", JsonUtil.getString(result, "mobile", ""));
                        // Request code 3 is the one LoginActivity's onActivityResult checks.
                        context.startActivityForResult(intent, 3);
                    } else {
                        tracker.track("reset: saw mail sent message", "source", source);
                        Toast toast = Toast.makeText(context, "Password reset email sent!",
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    String message = JsonUtil.getString(result, "text", "Unknown error.");
                    tracker.track("reset: saw error message", "error", message, "source", source);
                    new AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage(message)
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }).build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every request this screen makes uses email, so it is read once at creation.
        email = getIntent().getStringExtra("EMAIL");
    }

    private String email;

    @Override
    protected void callResendCode(Callback callback) {
        final JSONObject params = new JSONObject();
        params.put("email", email);
        params.put("use_sms", "1");
        this.getTracker().track("Resent password reset code", "source", getOldSource());
        db.getDBClient().newCall("POST", "a/forgot", params).enqueue(callback);
    }

    @Override
    protected void callSubmitCode(String code, Callback callback) {
        final JSONObject params = new JSONObject();
        params.put("code", code);
        params.put("email", email);

        db.getDBClient().newCall("GET", "a/check_reset_token", params).enqueue(callback);
    }

    @Override
    protected void onDone(boolean withUserSMS) {
        if (withUserSMS) {
            Intent intent = new Intent(ResetPasswordActivity.this, NewPasswordActivity.class);
            intent.putExtra("SOURCE", this.getSource());
            intent.putExtra("EMAIL", email);
            intent.putExtra("CODE", smsEntry.getText().toString());
            // FLAG_ACTIVITY_FORWARD_RESULT together with finish() passes this screen's pending
            // result on to NewPasswordActivity, so its setResult reaches the caller of this
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else {
            this.getTracker().track("Requested password reset by email", "source", getOldSource());
            // Passing false sends use_sms "0", so the server is asked for an email instead.
            makeForgotRequest(this, db, email, this.getSource(), false);
            setResult(Activity.RESULT_CANCELED);
            getTracker().track("reset: completed", "source", this.getSource(), "via", "email");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getTracker().track("reset: cancelled", "via", "back_button");
    }
}
