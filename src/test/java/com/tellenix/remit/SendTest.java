/*
 * Drives a full send from the composer of a signed-up user. The steps are amount and destination,
 * the recipient's mobile number, the identity screen, the confirmation dialog with its password
 * and promo code, and adding a card. Most state is prepared at the backend first: the sign-up
 * helper stores sid, and card and cardAndIdentity save a payment method and identity so later
 * screens are skipped. identity builds on these to reach the identity screen. compose and
 * finishRecipient then move a 100 USD transfer to Kenya through the composer and recipient
 * screens, and tap, unlike click, first asserts that the view is enabled and shown.
 */
package com.tellenix.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.PaidCards;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mychime.waveremit.app.R;
import com.tellenix.activities.ResetPasswordActivity;
import com.tellenix.activities.TransactionsActivity;
import com.tellenix.db.DB;
import com.tellenix.remit.activities.ComposerActivity;
import com.tellenix.remit.activities.IdentityActivity;
import com.tellenix.remit.activities.PaymentMethodActivity;
import com.tellenix.remit.activities.RecipientActivity;
import com.tellenix.remit.activities.RemitLicensePhotoActivity;
import com.tellenix.remit.util.CountryPhoneInputView;
import com.tellenix.util.WaveApp;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Sending to a mobile recipient, the identity step, promo codes in the confirmation. */
public class SendTest extends AppTestBase {
  private static final String PW = "secret123";
  /**
   * The session id from sign-up; the backend-saving helpers depend on it, so sign-up must run
   * first.
   */
  private String sid;

  @Test
  public void sendsToMobileRecipientThroughIdentityAndCard() throws Exception {
    jane();
    // The tracked-events list is read once and its size noted, so only events after this point
    // count.
    List<String> events = MixpanelAPI.getInstance(app(), app().getString(R.string.mixpanel_token)).getTrackedEvents();
    int before = events.size();
    ComposerActivity composer = openComposer();
    RecipientActivity recipient = compose(composer);
    // 100 USD at 128.5 gives 12,850, shown with a separator and the Kenyan unit.
    assertEquals("12,850 Ksh", ((TextView) composer.findViewById(R.id.receive_amount)).getText().toString());
    phone(recipient, R.id.phone_input, "712345678");
    // A confirmation that differs in the last digit shows the mismatch and keeps Next off.
    phone(recipient, R.id.confirm_phone_input, "712345679");
    assertEquals("Phone numbers do not match", textOf(recipient.findViewById(R.id.confirm_mobile_error_message)).trim());
    assertTrue(!recipient.findViewById(R.id.next_button).isEnabled());
    phone(recipient, R.id.confirm_phone_input, "712345678");
    tap(recipient.findViewById(R.id.next_button));
    returnResult(recipient, composer);

    // With no identity saved, the composer opens the identity screen next.
    IdentityActivity identity = next(composer);
    tap(identity.findViewById(R.id.next_button));
    String shown = textOf(dialogWith("Confirm Transaction").getWindow().getDecorView());
    assertTrue(shown, shown.contains("John Kamau") && shown.contains("100.00") && shown.contains("12,850"));
    password(dialogWith("Confirm Transaction"), PW);
    // No card is saved, so after the password the app asks for payment details.
    click(dialogWith("Update Payment Info").getButton(AlertDialog.BUTTON_POSITIVE));

    PaymentMethodActivity payment = next(identity);
    type(payment, R.id.card_number, "4111111111111111");
    type(payment, R.id.expiry, "12/30");
    type(payment, R.id.cvc, "123");
    tap(payment.findViewById(R.id.next_button));
    // The first attempt meets disabled card payments; PaidCards.set(true) turns them on so the
    // retry succeeds.
    click(dialogWith("Card payments are not available").getButton(AlertDialog.BUTTON_NEUTRAL));
    PaidCards.set(true);
    tap(payment.findViewById(R.id.next_button));
    // The second password prompt is titled with the card's masked last four digits.
    password(dialogWith("••••1111"), PW);

    Intent back = started(payment);
    assertEquals(ComposerActivity.class.getName(), back.getComponent().getClassName());
    // The return to the composer clears the stack above it and carries txDone; starting it leads
    // on to the transactions list.
    assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && back.getBooleanExtra("txDone", false));
    Activity list = next(start(back));
    assertEquals(TransactionsActivity.class, list.getClass());
    waitFor("send: completed", () -> events.subList(before, events.size()).contains("send: completed"));
    // Exactly one completion event is tracked for the transfer.
    assertEquals(1, Collections.frequency(events.subList(before, events.size()), "send: completed"));
  }

  /** Wrong password, then a changed rate (the app's amount no longer matches), then the forgot link. */
  @Test
  public void confirmationErrorsOfferRetryAndReset() throws Exception {
    jane();
    // The mobile is verified first; later, the forgot link sends an SMS to it.
    post("a/verify_sms", sid, "code", lastCode());
    cardAndIdentity();
    ComposerActivity composer = openComposer();
    RecipientActivity recipient = compose(composer);
    JSONObject stale = new JSONObject();
    stale.put("receive_amount", "13000");
    // The local transaction row, found by the client id passed to the recipient screen, gets
    // receive amount 13000 instead of 12,850, so the app's amount no longer matches the backend's.
    db(composer).tableWithName("transactions").update((DB.ClientID) recipient.getIntent().getParcelableExtra("transactionCID"), stale);
    finishRecipient(recipient, composer);

    password(dialogWith("Confirm Transaction"), "wrong-one");
    // A wrong password leads back to the confirmation after its alert.
    click(dialogWith("Incorrect Password").getButton(AlertDialog.BUTTON_POSITIVE));
    password(dialogWith("Confirm Transaction"), PW);
    click(dialogWith("The exchange rate has changed").getButton(AlertDialog.BUTTON_POSITIVE));
    AlertDialog again = dialogWith("Confirm Transaction");
    // After the rate alert the confirmation reopens with the password field emptied.
    assertEquals("", ((EditText) again.findViewById(R.id.confirm_password)).getText().toString());
    int sent = backend.getOutbox().size();
    click(again.findViewById(R.id.confirm_password_forgot));
    assertEquals(ResetPasswordActivity.class, next(composer).getClass());
    // The first message sent after the click is an SMS to the account's mobile.
    assertTrue(backend.getOutbox().size() > sent && backend.getOutbox().get(sent).startsWith("SMS to +12125551234"));
  }

  @Test
  public void promoCodeAddsCreditOrShowsWhyNot() throws Exception {
    jane();
    cardAndIdentity();
    ComposerActivity composer = openComposer();
    finishRecipient(compose(composer), composer);
    AlertDialog confirm = dialogWith("Confirm Transaction");
    promo(confirm, "NOPE1");
    click(dialogWith("That promo code isn't valid.").getButton(AlertDialog.BUTTON_NEUTRAL));
    // The code is accepted in lower case.
    promo(confirm, "welcome10");
    click(dialogWith("Success!").getButton(AlertDialog.BUTTON_NEUTRAL));
    String shown = textOf(confirm.getWindow().getDecorView());
    // The $10 credit on 100 USD makes 110 × 128.5 = 14,135 received.
    assertTrue(shown, shown.contains("+ $10.00") && shown.contains("14,135"));
    // Once a code is applied, the promo button is hidden.
    assertEquals(View.GONE, confirm.findViewById(R.id.btn_promo_code).getVisibility());
    // Cancelled: the credit rides on the next transfer, which the backend takes with it.
    click(confirm.getButton(AlertDialog.BUTTON_NEUTRAL));
    finishRecipient(compose(composer), composer);
    confirm = dialogWith("Confirm Transaction");
    shown = textOf(confirm.getWindow().getDecorView());
    assertTrue(shown, shown.contains("+ $10.00") && shown.contains("14,135"));
    password(confirm, PW);
    assertTrue(started(composer).getBooleanExtra("txDone", false));
    // Used up: the transfer after it carries no credit.
    finishRecipient(compose(composer), composer);
    confirm = dialogWith("Confirm Transaction");
    // With the credit spent, the credit line is gone from the dialog.
    assertEquals(View.GONE, confirm.findViewById(R.id.confirm_credit).getVisibility());
    password(confirm, PW);
    assertTrue(started(composer).getBooleanExtra("txDone", false));
  }

  @Test
  public void identityWithSsnGoesToConfirmation() throws Exception {
    IdentityActivity identity = identity("4111111111111111", "us");
    // For a us card the gender field is hidden and the date hint is month-first.
    assertEquals(View.GONE, identity.findViewById(R.id.gender).getVisibility());
    assertEquals(identity.getString(R.string.dob_desc_mdy), ((TextView) identity.findViewById(R.id.dob)).getHint().toString());
    type(identity, R.id.ssn, "6789");
    type(identity, R.id.dob, "03/14/1990");
    identity = controller(identity).recreate().get(); // rotated: what was typed stays
    tap(identity.findViewById(R.id.next_button));
    dialogWith("Confirm Transaction");
    // No legal name was typed, so the account name is stored as the official name.
    assertEquals("Jane Doe", db(identity).tableWithName("users").one().get("official_name"));
  }

  /** A day-first country reads 14/03/1990 as 14 March and the server gets it as MMddyy. */
  @Test
  public void identityDateFollowsCountryOrder() throws Exception {
    IdentityActivity identity = identity("4462030000000000", "gb");
    assertEquals(identity.getString(R.string.dob_desc_dmy), ((TextView) identity.findViewById(R.id.dob)).getHint().toString());
    type(identity, R.id.dob, "14/03/1990");
    tap(identity.findViewById(R.id.next_button));
    dialogWith("Confirm Transaction");
    // This log-in from another device answers the date challenge with 031490.
    post("a/login", sid, "email_or_mobile", "jane@example.com", "password", PW, "device_id", "elsewhere",
        "challenge_type", "dob", "challenge_response", "031490");
  }

  @Test
  public void identityWithoutSsnAsksForPhotoThenConfirms() throws Exception {
    IdentityActivity identity = identity("4111111111111111", "us");
    click(identity, R.id.no_ssn);
    click(dialogWith("No Social Security Number?").getButton(AlertDialog.BUTTON_POSITIVE));
    // Confirming the no-SSN dialog marks the SSN field as not applicable.
    assertEquals(View.VISIBLE, identity.findViewById(R.id.ssn_na).getVisibility());
    type(identity, R.id.dob, "03/14/1990");
    tap(identity.findViewById(R.id.next_button));
    // Without an SSN, the next step asks for an ID photo.
    click(dialogWith("ID Required").getButton(AlertDialog.BUTTON_POSITIVE));

    RemitLicensePhotoActivity photo = next(identity);
    assertEquals("Take a clear photo of your driver's license or passport", textOf(photo.findViewById(R.id.license_photo_title)).trim());
    click(photo, R.id.license_photo_take);
    ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
    // The camera result is a 40 × 30 bitmap placed in the data extra.
    shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK,
        new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
    tap(photo.findViewById(R.id.license_photo_submit));
    returnResult(photo, identity);
    dialogWith("Confirm Transaction");
    // The backend must have recorded a non-zero photo size for the account.
    assertTrue(photoSize() > 0);
  }

  /** Gender must be F or M; a legal name that shares no word with the account name needs a photo (485). */
  @Test
  public void identityChecksGenderAndSendsMismatchedNameToPhoto() throws Exception {
    IdentityActivity identity = identity("4500600000000000", "ca");
    type(identity, R.id.official_name, "Mary Smith");
    type(identity, R.id.dob, "03/14/1990");
    type(identity, R.id.gender, "X");
    // X never gets through: the field's format drops it and keeps Next off, or Next alerts.
    if (identity.findViewById(R.id.next_button).isEnabled()) {
      click(identity, R.id.next_button);
      click(dialogWith("Please enter F or M").getButton(AlertDialog.BUTTON_NEUTRAL));
    }
    type(identity, R.id.gender, "f");
    tap(identity.findViewById(R.id.next_button));
    // The legal name shares no word with the account name, so verification needs a photo.
    click(dialogWith("ID Verification Required").getButton(AlertDialog.BUTTON_POSITIVE));
    assertEquals(RemitLicensePhotoActivity.class, next(identity).getClass());
  }

  // ---- helpers ----

  private void jane() throws Exception {
    sid = (String) signUp("Jane Doe", "jane@example.com", "+12125551234", "us", PW).get("s_id");
  }

  /** A card saved at the backend (its nonce as the card stand-in makes it). */
  private void card(String number, String country) throws Exception {
    // The card number, a fixed expiry and a fixed CVC are joined with pipes into the nonce field.
    save("paymentmethods", sid, "{\"nonce\":\"nonce|" + number + "|12/30|123\",\"country\":\"" + country + "\"}");
  }

  /** A us card and the identity saved, so the composer goes straight to the confirmation. */
  private void cardAndIdentity() throws Exception {
    card("4111111111111111", "us");
    // The date of birth is sent as MMddyy, here 14 March 1990.
    post("a/save_id", sid, "official_name", "Jane Doe", "id_country", "us", "dob", "031490", "ssn", "6789");
  }

  /** Signs Jane up with a card of that country and brings the identity screen of her first transfer. */
  private IdentityActivity identity(String number, String country) throws Exception {
    jane();
    card(number, country);
    ComposerActivity composer = openComposer();
    finishRecipient(compose(composer), composer);
    // The identity screen is the activity the composer opened after the recipient step.
    return next(composer);
  }

  /** USD 100 to John Kamau in Kenya; returns the recipient screen. */
  private static RecipientActivity compose(ComposerActivity composer) {
    type(composer, R.id.amount_input, "100");
    click(composer, R.id.receive_country);
    // The country picker is the latest dialog. Its rows are built from the adapter, since they may
    // not be laid out, and the Kenya row is clicked by position.
    ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString().equals("Kenya"))
        list.performItemClick(null, i, i);
    }
    // Idling runs the posted country change before the name is typed.
    idle();
    type(composer, R.id.name_input, "John Kamau");
    tap(composer.findViewById(R.id.send_button));
    return next(composer);
  }

  private static void finishRecipient(RecipientActivity recipient, ComposerActivity composer) {
    phone(recipient, R.id.phone_input, "712345678");
    phone(recipient, R.id.confirm_phone_input, "712345678");
    tap(recipient.findViewById(R.id.next_button));
    returnResult(recipient, composer);
  }

  private static void phone(Activity a, int id, String number) {
    ((CountryPhoneInputView) a.findViewById(id)).getEditText().setText(number);
    // Idling runs any work the text change posted before the next step checks the screen.
    idle();
  }

  private static void password(AlertDialog confirm, String pw) {
    ((EditText) confirm.findViewById(R.id.confirm_password)).setText(pw);
    click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
  }

  private static void promo(AlertDialog confirm, String code) {
    tap(confirm.findViewById(R.id.btn_promo_code));
    AlertDialog dialog = dialogWith("Enter Promo Code");
    editIn(dialog.getWindow().getDecorView()).setText(code);
    click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
  }

  private static EditText editIn(View v) {
    // A depth-first search for the first EditText, returning null if the tree has none.
    if (v instanceof EditText) return (EditText) v;
    for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
      EditText e = editIn(((android.view.ViewGroup) v).getChildAt(i));
      if (e != null) return e;
    }
    return null;
  }

  /** A user's tap: only an enabled, shown view takes it. */
  private static void tap(View v) {
    assertTrue("enabled", v.isEnabled() && v.isShown());
    click(v);
  }

  private static Intent started(Activity from) {
    // A one-slot array lets the lambda keep the intent it polled, since the lambda can only
    // capture effectively final variables. Each poll takes the next started intent off the queue.
    Intent[] intent = new Intent[1];
    waitFor("an activity started", () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
    return intent[0];
  }

  private static DB db(Activity a) {
    return WaveApp.get(a).getDB();
  }

  private long photoSize() throws Exception {
    // Reads the backend's private accounts map by reflection and takes its first account, the only
    // one signed up in the photo test.
    Field accounts = backend.getClass().getDeclaredField("accounts");
    accounts.setAccessible(true);
    Object account = ((Map<?, ?>) accounts.get(backend)).values().iterator().next();
    Field size = account.getClass().getDeclaredField("idPhotoSize");
    size.setAccessible(true);
    return size.getLong(account);
  }

  private static void idle() {
    // Runs all tasks queued on the main looper.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }
}
