/*
 * Signs a user in by posting the typed email-or-mobile and password, plus device fields, to the
 * login endpoint and acting on the reply. A reply can send the user to an SMS verification screen,
 * open a challenge dialog, or carry a session that is stored before the activity finishes with
 * RESULT_OK. Challenge answers re-enter attemptLogin with the answer attached. A braintree_cvc
 * challenge first turns the typed CVC into a payment nonce, syncing server data for the
 * tokenization key when needed. Forgotten passwords start the reset flow, and results from the
 * verification and reset screens come back through onActivityResult.
 */
package com.tellenix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.mychime.waveremit.app.R;
import com.rollbar.android.Rollbar;
import com.tellenix.db.DB;
import com.tellenix.db.UICallback;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.util.DeviceUtil;
import com.tellenix.util.WaveApp;
import com.tellenix.util.validation.ValidationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class LoginActivity extends WaveActivity {
	static final private String TAG = "LoginActivity";
    /**
     * Matched with find, but the ^ and $ anchors make the whole input count: "123" passes, while
     * "12", "1234" and "12a" are rejected.
     */
    static final private Pattern cvcPattern = Pattern.compile("^[0-9]{3}$");

	private DB db;
    /**
     * Set on every attemptLogin call from whether an answer was passed. It is read when a
     * completed login is tracked, here or in onActivityResult after verification, so it reflects
     * the most recent attempt.
     */
    private boolean withChallenge = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getTracker().track("login: started");
		// Starts the timer under the same event name that is tracked when login succeeds.
		getTracker().startTimer("login: completed");


        // Show the Up button in the action bar.
        if (NavUtils.getParentActivityIntent(this) != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set up the form.
        EditText emailField = (EditText)findViewById(R.id.email_or_mobile);
        EditText passwordField = (EditText)findViewById(R.id.password);

        Intent intent = getIntent();
        String prepopEmail = intent.getStringExtra("emailDefault");
        // Prefill only on first creation, so a recreated activity keeps the field state Android
        // restores. Focus moves to the password because the email is already filled in.
        if (savedInstanceState == null && prepopEmail != null) {
            emailField.setText(prepopEmail);
            passwordField.requestFocus();
        }

        String passwordHint = intent.getStringExtra("passwordHint");
        // A blank or absent hint leaves the layout's own hint in place.
        if (passwordHint != null && passwordHint.length() > 0) {
            passwordField.setHint(passwordHint);
        }

        db = WaveApp.get(this).getDB();

        ValidationManager vm = new ValidationManager(this, R.id.next_button);
        vm.addTextField(R.id.email_or_mobile)
            .addTextField(R.id.password);
	}


    /**
     * Entry point for a fresh login: it tracks the submitted identifier and posts with no
     * challenge answer, which also clears withChallenge.
     */
    public void onLogIn(View view) {
        String emailOrMobile = ((EditText)findViewById(R.id.email_or_mobile)).getText().toString();
        getTracker().track("login: submitted", "email_or_mobile",emailOrMobile);
        attemptLogin(null, null);
    }

    /**
     * Posts the current field values. answer and challengeType are null on a first attempt; when
     * resubmitting after a challenge they are added as challenge_response and challenge_type. The
     * reply is handled by the callback built below, so this method returns before the outcome is
     * known.
     */
    public void attemptLogin(String answer, final String challengeType) {
        withChallenge = answer != null;

        String emailOrMobile = ((EditText)findViewById(R.id.email_or_mobile)).getText().toString();
        String password = ((EditText)findViewById(R.id.password)).getText().toString();

        // Final because the callback serializes this same map, with device fields already added,
        // and hands it to the verification screen as loginParams.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("email_or_mobile", emailOrMobile);
        params.put("password", password);
        if (answer != null) {
            params.put("challenge_response", answer);
            params.put("challenge_type", challengeType);
        }

        // Adds device fields into params in place, so they are part of both the login post and the
        // loginParams passed on.
        DeviceUtil.populateDeviceParams(this, params);
        UICallback.Builder uiCallbackBuilder = new UICallback.Builder().activity(this).callback(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                JSONObject resultJSON = (JSONObject)JSONValue.parse(responseString);
                // A reply that is not JSON or has no result object reads as an empty result.
                JSONObject resultData = JsonUtil.getObject(resultJSON, "result");
                // Branch order matters: a 2FA prompt wins over a challenge, and only a reply with
                // neither is read as a finished login.
                if (JsonUtil.getBoolean(resultData, "needs_2fa")) {
                    getTracker().track("login: got prompted for 2fa");
                    Intent intent = new Intent(LoginActivity.this, VerifySMSToLoginActivity.class);
                    intent.putExtra("SOURCE", "login");
                    intent.putExtra("MOBILE", JsonUtil.getString(resultData, "mobile", ""));
                    intent.putExtra("HIDES_SKIP", true);
                    intent.putExtra("loginParams", JSONValue.toJSONString(params));
                    // Request code 2 is what onActivityResult checks to finish the login after
                    // verification.
                    startActivityForResult(intent, 2);
                } else if (resultData.get("challenge") != null) {
                    getTracker().track("login: got prompted with challenge", "challenge", JsonUtil.getString(resultData, "challenge_title", ""));
                    respondToChallenge(resultData);
                } else {
                    String loginSessionID = JsonUtil.getString(resultData, "s_id", null);
                    long userID = JsonUtil.getLong(resultData, "u_id", -1);
                    // Both a session ID and a non-negative user ID are required, and u_id defaults
                    // to -1. A reply such as {"result":{"s_id":"a"}} therefore leaves the user on
                    // this screen with nothing changed, while u_id 42 sets the identity to "U42".
                    if (loginSessionID != null && userID >= 0) {
                        // The session is stored before tracking and finishing, so it is in place
                        // by the time RESULT_OK is returned.
                        db.setSessionID(loginSessionID);
                        getTracker().track("login: completed", "with_2fa", false, "with_challenge", withChallenge);
                        getTracker().setIdentity("U" + userID);
                        getTracker().track("logged in");
                        getApp().setRollbarPersonData();

                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            }
        });

        Call call = db.getDBClient().newCall("POST", "a/login", params);
        call.enqueue(uiCallbackBuilder.build());
    }

    /**
     * Shows the server's challenge title and text above a masked input. The challenge type is read
     * once here and captured by the OK handler. Cancel only closes the dialog, so no further login
     * request is sent.
     */
    public void respondToChallenge(JSONObject resultData) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final String challengeType = JsonUtil.getString(resultData, "challenge_type", null);
        new AlertDialog.Builder(LoginActivity.this)
                .setTitle(JsonUtil.getString(resultData, "challenge_title", ""))
                .setMessage(JsonUtil.getString(resultData, "challenge", ""))
                .setView(input)
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getTracker().track("login: answered challenge");
                        final String answer = input.getText().toString();
                        // A CVC challenge is not posted as typed; it is first exchanged for a
                        // payment nonce, which is then sent as the answer.
                        if (challengeType.equals("braintree_cvc")) {
                            attemptLoginWithBraintreeCVC(answer);
                        } else {
                            attemptLogin(answer, challengeType);
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Checks the CVC locally, then reads the tokenization key from the single srvdata row. A
     * missing key comes back as the empty-string default and triggers a background sync of that
     * table before trying again.
     */
    private void attemptLoginWithBraintreeCVC(final String cvc) {
        Matcher m = cvcPattern.matcher(cvc);
        // An invalid CVC stops here with a message, before any sync or network call.
        if (!m.find()) {
            new AlertDialog.Builder(this)
                    .setTitle("Invalid CVC")
                    .setMessage("The CVC must be three digits.")
                    .setNeutralButton(R.string.ok, null)
                    .show();
            return;
        }

        JSONObject data = db.tableWithName("srvdata").one();
        String tokenizationKey = JsonUtil.getString(data, "braintree_tokenization_key", "");
        if ("".equals(tokenizationKey)) {
            Log.d(TAG, "no tokenization key, retrying sync");
            final ProgressDialog dialog = ProgressDialog.show(this, null, null);
            dialog.setContentView(R.layout.progress_dialog);
            // The progress dialog covers the sync and is dismissed first in the callback, whatever
            // the outcome.
            db.tableWithName("srvdata").syncLatestInBackground(new DB.SyncCallback() {
                @Override
                public void run(boolean success, JSONObject v, String error) {
                    dialog.dismiss();
                    // Re-reads the row after syncing rather than using v, so the key comes from
                    // the table as the sync left it.
                    JSONObject data = db.tableWithName("srvdata").one();
                    if (error != null || data == null) {
                        Log.d(TAG, "error getting tokenization key");
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle("Error")
                                .setMessage("There was an error logging you in.  Please wait a few minutes and try again.")
                                .setNeutralButton(R.string.ok, null)
                                .show();
                        return;
                    }
                    String braintreeTokenizationKey = JsonUtil.getString(data, "braintree_tokenization_key", "");
                    getBraintreeNonceAndPostLogin(braintreeTokenizationKey, cvc);
                }
            });
        } else {
            getBraintreeNonceAndPostLogin(tokenizationKey, cvc);
        }
    }

    /**
     * Creates a BraintreeFragment for the key, registers success and error listeners, then
     * tokenizes a card holding only the CVC. Either listener dismisses the shared progress dialog.
     * On success, attemptLogin runs again with the nonce as the answer and braintree_cvc as its
     * type.
     */
    private void getBraintreeNonceAndPostLogin(String tokenizationKey, String cvc) {
        // generate nonce
        try {
            // newInstance can throw InvalidArgumentException for the key; the catch below handles
            // it, and no dialog has been shown at that point.
            BraintreeFragment bf = BraintreeFragment.newInstance(this, tokenizationKey);

            final ProgressDialog dialog = ProgressDialog.show(this, null, null);
            dialog.setContentView(R.layout.progress_dialog);

            PaymentMethodNonceCreatedListener paymentMethodListener = new PaymentMethodNonceCreatedListener() {

                @Override
                public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                    dialog.dismiss();
                    String nonce = paymentMethodNonce.getNonce();
                    attemptLogin(nonce, "braintree_cvc");
                }
            };
            BraintreeErrorListener braintreeErrorListener = new BraintreeErrorListener() {
                @Override
                public void onError(Exception e) {
                    dialog.dismiss();
                    Rollbar.reportException(e);
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle("Error")
                            .setMessage("There was an error logging you in.  Please wait a few minutes and try again.")
                            .setNeutralButton(R.string.ok, null)
                            .show();
                }
            };
            bf.addListener(paymentMethodListener);
            bf.addListener(braintreeErrorListener);

            CardBuilder cardBuilder = new CardBuilder()
                    .cvv(cvc);
            dialog.show();
            Card.tokenize(bf, cardBuilder);

        } catch (InvalidArgumentException ex) {
            Rollbar.reportException(ex);
            Log.d(TAG, "error setting up braintre");
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("There was an error logging you in.  Please wait a few minutes and try again.")
                    .setNeutralButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Offers a reset dialog prefilled with whatever is in the login field. Send hands the text to
     * ResetPasswordActivity.startResetPassword with source "login/reset". If the server picks SMS
     * reset, the reset screen is started from this activity with request code 3.
     */
    public void onForgot(View view) {
        getTracker().track("login: clicked forgot password");

        String emailOrMobile = ((EditText)findViewById(R.id.email_or_mobile)).getText().toString();
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setId(R.id.forgot_password_input);
        input.setText(emailOrMobile);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.password_reset_title))
                .setMessage(getString(R.string.password_reset_prompt))
                .setView(input)
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        getTracker().track("login: cancelled reset password dialog");
                    }
                })
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        getTracker().track("login: submitted reset password dialog");
                        ResetPasswordActivity.startResetPassword(LoginActivity.this, db, input.getText().toString(), "login/reset");
                    }
                })
                .create();
            // Asks for the keyboard to be visible as soon as the dialog opens, since its input is
            // the only thing to fill in.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only two outcomes end this screen: request 2 (verification) returning RESULT_FIRST_USER, and
     * request 3 (password reset) returning RESULT_OK, which NewPasswordActivity sends back through
     * the forwarded result. Any other result leaves the user here to try again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 2 && resultCode == Activity.RESULT_FIRST_USER) {
            setResult(Activity.RESULT_OK);
            // No session is stored in this method; it only tracks completion and reports
            // RESULT_OK, with withChallenge still set from the attempt that led to verification.
            getTracker().track("login: completed", "with_2fa", true, "with_challenge", withChallenge);
            getApp().setRollbarPersonData();

            finish();
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            getTracker().track("login: completed", "with_password_reset", true);

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The event is tracked after super, which by default finishes the activity.
        super.onBackPressed();
        getTracker().track("login: cancelled", "via", "back_button");
    }

}
