/*
 * Walks the sign-up screens end to end under Robolectric against the backend. The flows cover
 * choosing a country in the picker, the email typo prompt, SMS codes both typed and delivered as a
 * broadcast PDU, skipping mobile verification, and an email that already has an account. Each flow
 * checks which activity opens next and what the backend's outbox holds. The helpers run in a fixed
 * order: openSignup waits for srvdata before tapping Sign up, then fillForm types every field and
 * asserts Next is enabled before pressing it. A separate test exercises RegexFormatter on its own.
 */
package com.tellenix.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mychime.waveremit.app.R;
import com.tellenix.activities.LoginActivity;
import com.tellenix.activities.VerifySMSOnSignupActivity;
import com.tellenix.activities.VerifySMSToLoginActivity;
import com.tellenix.regexformatter.RegexFormatter;
import com.tellenix.remit.activities.ComposerActivity;
import com.tellenix.remit.activities.SignupActivity;
import com.tellenix.remit.util.CountryPhoneInputView;
import com.tellenix.util.CountryUtil;
import com.tellenix.util.WaveApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Sign up from the splash screen, verify the mobile, and meet an existing account. */
public class SignupTest extends AppTestBase {
  private static final String PASSWORD = "secret123";

  @Test
  public void signUpFromLauncherWithTypedSmsCode() {
    SignupActivity signup = openSignup();
    CountryPhoneInputView phone = signup.findViewById(R.id.phone);
    click(((ViewGroup) phone).getChildAt(0)); // the prefix opens the country picker
    // The picker is the latest dialog shown; its list items are Country objects, and clicking the
    // row with ISO code gb selects that country.
    ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < list.getCount(); i++)
      if (((CountryUtil.Country) list.getItemAtPosition(i)).getIso2().equals("gb")) shadowOf(list).performItemClick(i);
    assertEquals("gb", phone.getCountry().getIso2());
    Activity verify = fill(signup, "Ann Lee", "7400123456", "ann@example.com");
    assertEquals(VerifySMSOnSignupActivity.class, verify.getClass());
    // The digits typed under gb are shown in national format with a leading 0.
    assertEquals("07400 123456", ((TextView) verify.findViewById(R.id.mobile_number_label)).getText().toString());
    // The backend received the number in E.164 form, +44 followed by the digits without the
    // leading 0.
    assertTrue(backend.getOutbox().get(0).startsWith("SMS to +447400123456"));
    type(verify, R.id.sms_code_entry, lastCode());
    // The verify screen's result goes back to sign-up, whose next screen must be the composer.
    returnResult(verify, signup);
    assertEquals(ComposerActivity.class, next(signup).getClass());
    // The composer's sync must then bring down the new user's row.
    waitForUser("ann@example.com");
  }

  @Test
  public void typoPromptThenUseEmailInstead() {
    SignupActivity signup = openSignup();
    // The misspelt domain makes the app suggest gmail.com before anything is sent.
    fillForm(signup, "Ann Lee", "2125551234", "ann@gmial.com", PASSWORD);
    AlertDialog prompt = dialogWith("Did you mean gmail.com?");
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Yes, let me edit": nothing sent
    waitFor("the prompt to close", () -> !prompt.isShowing());
    // Choosing to edit must not submit, so nothing has reached the outbox.
    assertTrue(backend.getOutbox().isEmpty());
    click(signup, R.id.next_button);
    // Pressing Next again shows the same prompt; the neutral button keeps the email as typed and
    // submits.
    dialogWith("Did you mean gmail.com?").getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // "No, it's correct"
    Activity verify = next(signup);
    assertTrue(backend.getOutbox().get(0).startsWith("SMS to +12125551234"));
    // The sign-up variant of the verify screen offers Skip; the login variant hides it, as the
    // last test checks.
    assertTrue(verify.findViewById(R.id.btn_skip).isShown());
    click(verify, R.id.btn_skip);
    returnResult(verify, signup);
    // Skipping finishes the verify screen with result code 2, while a verified code gives 1, as
    // the next test shows.
    assertEquals(2, shadowOf(verify).getResultCode());
    // After the skip, the second outbox entry is the confirmation mail, sent to the address
    // exactly as typed.
    assertTrue(backend.getOutbox().get(1).startsWith("Email to ann@gmial.com"));
    assertEquals(ComposerActivity.class, next(signup).getClass());
  }

  @Test
  public void wrongCodeShowsErrorThenIncomingSmsFillsCode() {
    SignupActivity signup = openSignup();
    Activity verify = fill(signup, "Ann Lee", "2125551234", "ann@example.com");
    // Any four-digit code that differs from the real one: 0000, or 1111 when the real one is 0000.
    String code = lastCode(), wrong = code.equals("0000") ? "1111" : "0000";
    type(verify, R.id.sms_code_entry, wrong);
    TextView error = verify.findViewById(R.id.error_message);
    // Polled, because the error appears only after the check request returns.
    waitFor("the wrong-code message", () -> error.isShown() && error.getText().toString().equals("Incorrect code. Try again!"));
    // SMS_RECEIVED with a pdus extra is the form the platform uses for incoming text messages, so
    // the app's receiver can read the code from it.
    Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
    sms.putExtra("pdus", new Object[] {deliverPdu("Your verification code is\n" + code)});
    app().sendBroadcast(sms);
    // The receiver fills the code field, and the correct code finishes the screen with result code
    // 1.
    waitFor("verification", verify::isFinishing);
    assertEquals(code, ((EditText) verify.findViewById(R.id.sms_code_entry)).getText().toString());
    assertEquals(1, shadowOf(verify).getResultCode());
  }

  @Test
  public void existingEmailOpensLoginOnWrongPasswordOrSmsLoginOnRightOne() throws Exception {
    signUp("Ann Lee", "ann@example.com", "+12125551234", "us", PASSWORD);
    // Clearing the session makes the next sign-up come from a logged-out visitor whose email
    // already has an account.
    WaveApp.get(app()).getDB().clearSessionID();
    SignupActivity signup = openSignup();
    // With a wrong password the backend answers that the account exists; the neutral button leads
    // to login with the email filled in.
    fillForm(signup, "Ann Lee", "2125551234", "ann@example.com", "wrong-password");
    dialogWith("An account with this email already exists. Please log in.")
        .getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    Activity login = next(signup);
    assertEquals(LoginActivity.class, login.getClass());
    assertEquals("ann@example.com", ((TextView) login.findViewById(R.id.email_or_mobile)).getText().toString());

    // Submitting the right password from sign-up makes the backend ask for SMS verification of the
    // existing account, so the login variant of the verify screen opens.
    type(signup, R.id.password, PASSWORD);
    click(signup, R.id.next_button);
    Activity verify = next(signup);
    assertEquals(VerifySMSToLoginActivity.class, verify.getClass());
    // The login verify screen has no Skip, so the code is required.
    assertEquals(View.GONE, verify.findViewById(R.id.btn_skip).getVisibility());
    type(verify, R.id.sms_code_entry, lastCode());
    returnResult(verify, signup);
    assertEquals(ComposerActivity.class, next(signup).getClass());
    waitForUser("ann@example.com");
  }

  /** Phone and address formats: the cursor stays by its digit, "[\d]" is a digit, "{5,}" has no maximum. */
  @Test
  public void formatsKeepTheCursorClassEscapesAndOpenCounts() {
    // The cursor at 5 follows "21255"; in the formatted result those digits end after "(212) 55",
    // so the selection index becomes 8.
    RegexFormatter.RegexFormatResult us = new RegexFormatter("\\(([0-9]{3})\\) ([0-9]{3})-([0-9]{4})").format("2125551234", 5);
    assertEquals("(212) 555-1234", us.result);
    assertEquals("(212) 55", us.result.substring(0, us.selectionIndex));
    // A shorthand escape inside a character class must still match digits.
    assertEquals("12345", new RegexFormatter("([\\d]{5})").format("12345", 5).result);
    assertEquals("123456", new RegexFormatter("([0-9]{5,})").format("123456", 6).result);
  }

  /** Waits for the composer's sync to bring the logged-in user's row. */
  private static void waitForUser(String email) {
    waitFor("the user's row", () -> {
      // one() can be null before the first sync, so both the row and its email are checked.
      org.json.simple.JSONObject user = WaveApp.get(app()).getDB().tableWithName("users").one();
      return user != null && email.equals(user.get("email"));
    });
  }

  /** Launches the app, waits for its server data and taps "Sign up". */
  private SignupActivity openSignup() {
    Activity splash = launch();
    // The test waits until the srvdata row has arrived before tapping Sign up.
    waitFor("srvdata", () -> WaveApp.get(app()).getDB().tableWithName("srvdata").one() != null);
    click(findByText(splash, R.string.splash_sign_up));
    return next(splash);
  }

  private void fillForm(Activity signup, String name, String mobile, String email, String password) {
    type(signup, R.id.name, name);
    // The phone field is a compound view, so the text goes to the id of its inner EditText.
    type(signup, ((CountryPhoneInputView) signup.findViewById(R.id.phone)).getEditText().getId(), mobile);
    type(signup, R.id.email, email);
    type(signup, R.id.password, password);
    // Checked before clicking, so an incompletely filled form fails here rather than as a click
    // that does nothing.
    assertTrue(signup.findViewById(R.id.next_button).isEnabled());
    click(signup, R.id.next_button);
  }

  /** Fills and submits the form, and opens the screen it leads to. */
  private Activity fill(Activity signup, String name, String mobile, String email) {
    fillForm(signup, name, mobile, email, PASSWORD);
    return next(signup);
  }

  /** A GSM SMS-DELIVER PDU from 5550100 with a UCS-2 body. */
  private static byte[] deliverPdu(String body) {
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    byte[] head = {0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x05, 0x01, (byte) 0xF0, 0x00, 0x08,
        0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
    // Big-endian UTF-16, two bytes per character for these texts, matching the UCS-2 body.
    byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
    pdu.write(head, 0, head.length);
    // ByteArrayOutputStream.write(int) writes only the low eight bits, so the body's byte count
    // goes in as one length byte between header and body.
    pdu.write(text.length);
    pdu.write(text, 0, text.length);
    return pdu.toByteArray();
  }
}
