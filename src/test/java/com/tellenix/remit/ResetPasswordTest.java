/*
 * Exercises the forgot-password flow that starts on the log-in screen. loggedOutAtLogin signs up
 * an account, optionally verifies its mobile, clears the local session and types the e-mail on the
 * log-in screen; forgot then opens the reset prompt. The SMS path goes through the code screen and
 * the new-password screen back to log-in. The e-mail path ends with a toast and an outbox entry.
 */
package com.tellenix.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.mychime.waveremit.app.R;
import com.tellenix.activities.LoginActivity;
import com.tellenix.activities.NewPasswordActivity;
import com.tellenix.activities.ResetPasswordActivity;
import com.tellenix.remit.activities.ComposerActivity;
import com.tellenix.util.WaveApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Forgot password from the log-in screen, by SMS code or by e-mail. */
public class ResetPasswordTest extends AppTestBase {
  private static final String EMAIL = "ann@example.com", NEW = "newsecret99";
  /**
   * Set by loggedOutAtLogin and used to catch the composer after log-in.
   */
  private Activity splash;

  @Test
  public void forgotBySmsCodeSetsNewPasswordAndOpensComposer() throws Exception {
    LoginActivity login = loggedOutAtLogin(true);
    AlertDialog ask = forgot(login);
    // The prompt is prefilled with the address typed on the log-in screen.
    assertEquals(EMAIL, ((TextView) ask.findViewById(R.id.forgot_password_input)).getText().toString());
    click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
    ResetPasswordActivity reset = next(login);
    // The resend must add exactly one outbox message; typing the newest code then opens the
    // new-password screen.
    int sent = backend.getOutbox().size();
    click(findByText(reset, R.string.verify_sms_resend));
    waitFor("the resent code", () -> "Resent code!".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(sent + 1, backend.getOutbox().size());
    type(reset, R.id.sms_code_entry, lastCode());
    NewPasswordActivity pw = next(reset);
    type(pw, R.id.password, NEW);
    // Focus moves to the retype field before typing there, as a user's tap would move it.
    pw.findViewById(R.id.retype_password).requestFocus();
    type(pw, R.id.retype_password, NEW);
    // Changing the first field after the retype shows the mismatch; changing it back clears it.
    pw.findViewById(R.id.password).requestFocus();
    type(pw, R.id.password, NEW + "x");
    TextView mismatch = pw.findViewById(R.id.retype_password_error_message);
    assertTrue(mismatch.isShown());
    assertEquals("Passwords do not match", mismatch.getText().toString());
    // Next stays disabled while the two fields differ.
    assertFalse(pw.findViewById(R.id.next_button).isEnabled());
    type(pw, R.id.password, NEW);
    assertFalse(mismatch.isShown());
    click(pw, R.id.next_button);
    // Saving finishes the new-password screen once the backend has answered.
    waitFor("the new password to be saved", () -> pw.isFinishing());
    // The result skips the finished SMS step (FLAG_ACTIVITY_FORWARD_RESULT) and reaches log-in.
    shadowOf(login).receiveResult(reset.getIntent(), shadowOf(pw).getResultCode(), null);
    returnResult(login, splash);
    assertEquals(ComposerActivity.class, next(splash).getClass());
    // A direct backend log-in with the new password confirms that the backend stored it.
    post("a/login", null, "email_or_mobile", EMAIL, "password", NEW);
  }

  @Test
  public void forgotUnknownEmailShowsErrorAndEmailMethodShowsToast() throws Exception {
    LoginActivity login = loggedOutAtLogin(true);
    type(login, R.id.email_or_mobile, "nobody@example.com");
    click(forgot(login).getButton(AlertDialog.BUTTON_POSITIVE));
    // An unknown address shows the backend's message, and the user stays on log-in to correct it.
    dialogWith("We couldn't find an account with that email address.");
    type(login, R.id.email_or_mobile, EMAIL);
    click(forgot(login).getButton(AlertDialog.BUTTON_POSITIVE));
    ResetPasswordActivity reset = next(login);
    click(reset, R.id.btn_skip); // "Verify by email instead"
    waitFor("the e-mail toast", () -> "Password reset email sent!".equals(ShadowToast.getTextOfLatestToast()));
    // The newest outbox entry is the reset e-mail to the account address.
    assertTrue(backend.getOutbox().get(backend.getOutbox().size() - 1).startsWith("Email to " + EMAIL));
    assertTrue(reset.isFinishing());
    // The e-mail path only closes the reset screen and starts nothing else.
    assertNull(shadowOf(reset).getNextStartedActivity());
  }

  private LoginActivity loggedOutAtLogin(boolean verified) throws Exception {
    String sid = (String) signUp("Ann Lee", EMAIL, "+447400123456", "gb", "secret123").get("s_id");
    if (verified) post("a/verify_sms", sid, "code", lastCode());
    WaveApp.get(app()).getDB().clearSessionID();
    splash = launch();
    click(findByText(splash, R.string.splash_log_in));
    LoginActivity login = next(splash);
    type(login, R.id.email_or_mobile, EMAIL);
    return login;
  }

  private static AlertDialog forgot(LoginActivity login) {
    click(findByText(login, R.string.login_forgot));
    // The prompt dialog is located by its string resource text rather than a literal.
    return dialogWith(login.getString(R.string.password_reset_prompt));
  }
}
