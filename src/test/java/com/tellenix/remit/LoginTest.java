/*
 * Walks the log-in screen, reached from the splash screen, through its outcomes against the test
 * backend. The cases are a known device going straight to the composer, a wrong password, a new
 * device that must confirm an SMS code, and date-of-birth and card-CVC challenges. The user helper
 * signs an account up and clears the local session, optionally verifying the mobile and wiping the
 * stored device id so the phone looks new. openLogin stores the splash activity in a field, and
 * toComposer uses it to pass the login result back, so toComposer must run after openLogin.
 */
package com.tellenix.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.braintreepayments.api.PaidCards;
import com.mychime.waveremit.app.R;
import com.tellenix.activities.LoginActivity;
import com.tellenix.activities.VerifySMSToLoginActivity;
import com.tellenix.remit.activities.ComposerActivity;
import com.tellenix.util.WaveApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Log in from a trusted device, from a new one by SMS, and with a challenge. */
public class LoginTest extends AppTestBase {
  private static final String EMAIL = "ann@example.com", PASSWORD = "secret123";
  /**
   * Set by openLogin; toComposer returns the login result to it.
   */
  private Activity splash;

  @Test
  public void trustedDeviceLogsInToComposer() throws Exception {
    // With the mobile unverified and the device id kept, the password alone is enough.
    user(false, false);
    LoginActivity login = openLogin(EMAIL, "");
    // Next stays disabled until the password field has text.
    assertFalse(login.findViewById(R.id.next_button).isEnabled());
    type(login, R.id.password, PASSWORD);
    assertTrue(login.findViewById(R.id.next_button).isEnabled());
    click(login, R.id.next_button);
    toComposer(login);
    assertEquals(1, backend.getOutbox().size()); // only the sign-up SMS: no second factor
  }

  @Test
  public void wrongPasswordShowsBackendMessage() throws Exception {
    user(false, false);
    LoginActivity login = openLogin(EMAIL, "wrong-pass");
    click(login, R.id.next_button);
    dialogWith("Incorrect email, mobile number or password.");
    assertFalse(login.isFinishing());
  }

  @Test
  public void newDeviceLogsInBySmsAfterWrongCodeAndResend() throws Exception {
    // With the mobile verified and the device id cleared, the backend asks for an SMS code.
    user(true, true);
    LoginActivity login = openLogin(EMAIL, PASSWORD);
    click(login, R.id.next_button);
    VerifySMSToLoginActivity verify = next(login);
    // The wrong code is whichever of 0000 and 1111 differs from the real one, so it never matches
    // by chance.
    String first = lastCode(), wrong = first.equals("0000") ? "1111" : "0000";
    type(verify, R.id.sms_code_entry, wrong);
    waitFor("the error", () -> verify.findViewById(R.id.error_message).isShown());
    assertEquals("Incorrect code. Try again!", ((TextView) verify.findViewById(R.id.error_message)).getText().toString());
    // Resending must add exactly one message to the backend outbox.
    int sent = backend.getOutbox().size();
    click(findByText(verify, R.string.verify_sms_resend));
    waitFor("the resent code", () -> "Resent code!".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(sent + 1, backend.getOutbox().size());
    // The latest code, the resent one, is accepted.
    type(verify, R.id.sms_code_entry, lastCode());
    returnResult(verify, login);
    toComposer(login);
  }

  @Test
  public void dobChallengeWrongThenRight() throws Exception {
    // With the mobile unverified and the device cleared, log-in asks a challenge question instead
    // of an SMS code.
    String sid = user(false, true);
    post("a/save_id", sid, "id_country", "gb", "official_name", "Ann Lee", "dob", "010290");
    LoginActivity login = openLogin(EMAIL, PASSWORD);
    // Both answers use the same digits with day and month swapped; only the second order matches
    // the saved date.
    answerChallenge(login, "date of birth", "02/01/90");
    dialogWith("That answer is not correct.");
    answerChallenge(login, "date of birth", "01/02/90");
    toComposer(login);
  }

  @Test
  public void cvcChallengeChecksDigitsThenTokenizes() throws Exception {
    String sid = user(false, true);
    save("paymentmethods", sid, "{\"nonce\":\"nonce|4111111111111111|12/30|123\",\"country\":\"gb\"}");
    LoginActivity login = openLogin(EMAIL, PASSWORD);
    // A two-digit CVC fails the digit check.
    answerChallenge(login, "CVC of your card ending in 1111", "12");
    dialogWith("Invalid CVC");
    answerChallenge(login, "card ending in 1111", "123"); // the card stand-in answers unpaid
    // With card payments off, the user stays on log-in with an error dialog.
    dialogWith("There was an error logging you in.");
    assertFalse(login.isFinishing());
  }

  /** Without srvdata cached, the CVC path syncs it and uses the key it fetched. */
  @Test
  public void cvcChallengeFetchesMissingTokenizationKey() throws Exception {
    String sid = user(false, true);
    save("paymentmethods", sid, "{\"nonce\":\"nonce|4111111111111111|12/30|123\",\"country\":\"gb\"}");
    // Card payments are switched on, so tokenization can succeed.
    PaidCards.set(true);
    // Started directly rather than from the splash, so splash stays null and toComposer cannot be
    // used. Success shows only as the activity finishing with RESULT_OK.
    LoginActivity login = start(new Intent(app(), LoginActivity.class));
    type(login, R.id.email_or_mobile, EMAIL);
    type(login, R.id.password, PASSWORD);
    answerChallenge(login, "card ending in 1111", "123");
    waitFor("the login to finish", () -> login.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
  }

  /**
   * A signed-up user, logged out; the mobile verified if asked; the device forgotten if asked.
   * Returns the session from sign-up.
   */
  private String user(boolean verified, boolean newDevice) throws Exception {
    String sid = (String) signUp("Ann Lee", EMAIL, "+447400123456", "gb", PASSWORD).get("s_id");
    if (verified) post("a/verify_sms", sid, "code", lastCode());
    // Clearing the DEVICE_UUID preferences drops the stored device id, so the next log-in comes
    // from an unknown device.
    if (newDevice) app().getSharedPreferences("DEVICE_UUID", 0).edit().clear().commit();
    // Clearing the local session logs the app out, while the returned sid is still used for direct
    // backend calls.
    WaveApp.get(app()).getDB().clearSessionID();
    return sid;
  }

  private LoginActivity openLogin(String email, String password) {
    splash = launch();
    click(findByText(splash, R.string.splash_log_in));
    LoginActivity login = next(splash);
    type(login, R.id.email_or_mobile, email);
    type(login, R.id.password, password);
    return login;
  }

  /** Clicks Next, waits for the challenge with those words, types the answer and presses OK. */
  private static void answerChallenge(LoginActivity login, String words, String answer) {
    click(login, R.id.next_button);
    // The challenge dialog is matched by words in its question, and the answer goes into the first
    // EditText found in its window.
    AlertDialog challenge = dialogWith(words);
    ((EditText) findByClass(challenge.getWindow().getDecorView(), EditText.class)).setText(answer);
    click(challenge.getButton(AlertDialog.BUTTON_POSITIVE));
  }

  private void toComposer(LoginActivity login) {
    // The login activity must finish with RESULT_OK, and the splash must then open the composer.
    returnResult(login, splash);
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    assertEquals(ComposerActivity.class, next(splash).getClass());
  }
}
