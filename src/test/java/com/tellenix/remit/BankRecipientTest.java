/*
 * Drives the composer and recipient screens with Robolectric against the stub backend, as a user
 * signed up before each test. Most tests go through sendToBank, which fills in the composer, picks
 * a country and ticks the bank box, then returns the RecipientActivity that the send button
 * starts. pick selects a country or bank from a list dialog by its shown name. Outcomes are
 * checked on screen and through serverRecipient, which reads back what the backend stored. The
 * last two tests cover the daily limit: an ID photo that raises it, and transfers already made
 * today counting towards it.
 */
package com.tellenix.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.mychime.waveremit.app.R;
import com.tellenix.db.DB;
import com.tellenix.remit.activities.ComposerActivity;
import com.tellenix.remit.activities.IdentityActivity;
import com.tellenix.remit.activities.RecipientActivity;
import com.tellenix.remit.activities.RemitLicensePhotoActivity;
import com.tellenix.util.CountryUtil;
import com.tellenix.util.WaveApp;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import okhttp3.Response;

/** Sending to a bank recipient, and the daily limit. Both start in the composer. */
public class BankRecipientTest extends AppTestBase {
  private String sid;

  @Before
  public void user() throws Exception {
    // The session id is kept so tests can create rows directly at the backend through save,
    // bypassing the screens.
    sid = (String) signUp("Jane Doe", "jane@example.com", "+12125551234", "us", "secret123").get("s_id");
  }

  @Test
  public void savesBankRecipientChosenFromDialog() throws Exception {
    ComposerActivity c = openComposer();
    RecipientActivity r = sendToBank(c, "100", "Kenya", "John Okello");
    click(r, R.id.country);
    pick(ShadowDialog.getLatestDialog(), "Uganda");
    r = controller(r).recreate().get(); // rotated: the country picked here stays
    // Uganda's banks are offered as a picker dialog; the search field stays hidden.
    assertEquals(View.VISIBLE, r.findViewById(R.id.bank_code_chooser).getVisibility());
    assertEquals(View.GONE, r.findViewById(R.id.bank_code_completion).getVisibility());
    click(r, R.id.bank_code_chooser);
    pick(ShadowDialog.getLatestDialog(), "Centenary Bank");
    type(r, R.id.account_num, "1234567890");
    // The confirmation swaps the last two digits, so the numbers differ and Next must stay
    // disabled.
    type(r, R.id.account_confirm_num, "1234567809");
    assertFalse(r.findViewById(R.id.next_button).isEnabled());
    type(r, R.id.account_confirm_num, "1234567890");
    click(r, R.id.next_button);
    returnResult(r, c);
    // The recipient screen's result makes the composer move on to the identity step.
    assertEquals(IdentityActivity.class, next(c).getClass());
    JSONObject saved = serverRecipient();
    assertEquals("ug_centenary", saved.get("bank_code"));
    // The censored form keeps only the last four digits: "1234567890" is stored as "•••7890".
    assertEquals("•••7890", saved.get("bank_account_censored"));
  }

  @Test
  public void manyBanksAreSearchedAndNumberLengthIsChecked() throws Exception {
    ComposerActivity c = openComposer();
    RecipientActivity r = sendToBank(c, "100", "Kenya", "John Kamau");
    // For Kenya the search field is used instead of the dialog chooser; it is child 0 of
    // bank_code_completion, and child 1 shows the chosen bank.
    assertEquals(View.GONE, r.findViewById(R.id.bank_code_chooser).getVisibility());
    final AutoCompleteTextView search = (AutoCompleteTextView)
        ((ViewGroup) r.findViewById(R.id.bank_code_completion)).getChildAt(0);
    search.requestFocus();
    search.setText("commercial");
    // Filtering runs asynchronously, so waitFor keeps idling the main looper until exactly one
    // bank remains.
    waitFor("one bank found", () -> search.getAdapter().getCount() == 1);
    // The dropdown row is never clicked; the item listener is called directly for position 0, with
    // null views.
    search.getOnItemClickListener().onItemClick(null, null, 0, 0);
    idle();
    View chosen = ((ViewGroup) r.findViewById(R.id.bank_code_completion)).getChildAt(1);
    // Waits for layout to line the chosen bank's baseline up with the search field's.
    waitFor("the chosen bank on the field's baseline", () -> search.getTop() + search.getBaseline() == chosen.getTop() + chosen.getBaseline());
    EditText account = (EditText) r.findViewById(R.id.account_num);
    // The hint is a sample account number, ten digits long here.
    assertEquals("1234567890", account.getHint().toString());
    type(r, R.id.account_num, "12345678");
    assertFalse(r.findViewById(R.id.next_button).isEnabled());
    // With 8 of the 10 digits typed, the confirmation field is not even shown.
    assertEquals(View.GONE, r.findViewById(R.id.account_confirm_num).getVisibility());
    type(r, R.id.account_num, "123456789012");
    // Twelve digits were typed, but the field keeps only the first ten.
    assertEquals("1234567890", account.getText().toString());
    type(r, R.id.account_confirm_num, "1234567890");
    click(r, R.id.next_button);
    returnResult(r, c);
    // The "commercial" search resolved to the bank stored as ke_kcb.
    assertEquals("ke_kcb", serverRecipient().get("bank_code"));
  }

  @Test
  public void editKeepsCensoredNumberUnlessChanged() throws Exception {
    // The recipient is created at the backend with its full number, so the edit screen only ever
    // sees the censored form.
    save("recipients", sid, "{\"name\":\"John Okello\",\"money_type\":\"bank\",\"bank_code\":\"ug_centenary\","
        + "\"bank_country_iso2\":\"ug\",\"bank_account_number\":\"1234567890\"}");
    ComposerActivity c = openComposer();
    // The name is typed in lower case, yet the saved recipient's censored number still appears.
    RecipientActivity edit = sendToBank(c, "100", "Uganda", "john okello");
    assertEquals("•••7890", ((EditText) edit.findViewById(R.id.account_num)).getText().toString());
    // An unchanged censored number needs no confirmation for Next to be enabled.
    assertTrue(edit.findViewById(R.id.next_button).isEnabled());
    click(edit, R.id.next_button);
    returnResult(edit, c);
    // Consumes the activity started after this step, so the second sendToBank's next call finds
    // its own.
    next(c);
    assertEquals("•••7890", serverRecipient().get("bank_account_censored"));

    edit = sendToBank(c, "100", "Uganda", "John Okello");
    edit.findViewById(R.id.account_num).requestFocus();
    type(edit, R.id.account_num, "9876543210");
    type(edit, R.id.account_confirm_num, "9876543210");
    click(edit, R.id.next_button);
    returnResult(edit, c);
    // A retyped number replaces the stored one: "9876543210" comes back as "•••3210".
    assertEquals("•••3210", serverRecipient().get("bank_account_censored"));
  }

  @Test
  public void backendValidationErrorShowsItsTitleAndMessage() {
    RecipientActivity r = sendToBank(openComposer(), "100", "Uganda", "John Okello");
    click(r, R.id.bank_code_chooser);
    pick(ShadowDialog.getLatestDialog(), "dfcu Bank");
    // The hyphenated number for dfcu Bank makes the stub backend answer with a titled validation
    // error.
    type(r, R.id.account_num, "1234-5678");
    type(r, R.id.account_confirm_num, "1234-5678");
    click(r, R.id.next_button);
    String shown = textOf(dialogWith("Invalid Account Number").getWindow().getDecorView());
    assertTrue(shown, shown.contains("Please check the recipient's account number."));
    // The error leaves the recipient screen open for correction.
    assertFalse(r.isFinishing());
    // Sent again and left before the answer: no alert on the gone screen.
    click(dialogWith("Invalid Account Number").getButton(AlertDialog.BUTTON_NEUTRAL));
    // Clicked without idling, so the request is still under way when the screen goes back and is
    // destroyed.
    r.findViewById(R.id.next_button).performClick();
    r.onBackPressed();
    controller(r).pause().stop().destroy();
    // Lets the answer arrive and the main looper run whatever it posted.
    waitForRequests();
    assertFalse(textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Invalid Account Number"));
  }

  @Test
  public void overDailyLimitAlertsAndOffersIdPhoto() {
    ComposerActivity c = openComposer();
    // 1000.01 is just over the 1000 day limit.
    type(c, R.id.amount_input, "1000.01");
    type(c, R.id.name_input, "John Kamau");
    click(c, R.id.send_button);
    click(dialogWith("Daily Limit Reached").getButton(AlertDialog.BUTTON_POSITIVE));
    RemitLicensePhotoActivity photo = next(c);
    // Opened from the composer, not for a particular transaction.
    assertFalse(photo.getIntent().hasExtra("transactionCID"));
    assertTrue(textOf(photo.getWindow().getDecorView()).contains("driver's license or passport"));
    click(photo, R.id.license_photo_take);
    // The camera's answer is faked: the intent it was started with comes back with RESULT_OK and a
    // 40×30 bitmap under "data".
    shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
    click(photo, R.id.license_photo_submit);
    returnResult(photo, c);
    waitForRequests();
    // The photo raised the day limit above 1000, where it can't be raised again.
    type(c, R.id.amount_input, "3000.01");
    click(c, R.id.send_button);
    // The alert still appears, but with no positive button to offer another photo.
    assertFalse(dialogWith("Daily Limit Reached").getButton(AlertDialog.BUTTON_POSITIVE).isShown());
  }

  @Test
  public void todaysTransfersCountTowardsDailyLimit() throws Exception {
    // A mobile recipient, a card payment method and a 600.1 USD transfer are created straight at
    // the backend.
    long rid = (Long) save("recipients", sid, "{\"name\":\"John Kamau\",\"money_type\":\"mobile\",\"mobile\":\"+254712345678\"}").get("r_id");
    long pid = (Long) save("paymentmethods", sid, "{\"nonce\":\"nonce|4111111111111111|12/30|123\",\"country\":\"us\"}").get("p_id");
    save("transactions", sid, "{\"send_amount\":600.1,\"send_currency\":\"USD\",\"receive_amount\":\"77112\","
        + "\"receive_currency\":\"KES\",\"r_id\":" + rid + ",\"p_id\":" + pid + ",\"password\":\"secret123\"}");
    ComposerActivity c = openComposer();
    // Waits for the composer's sync to bring in the one transfer.
    waitFor("the transfer", () -> db().tableWithName("transactions").contents().size() == 1);
    type(c, R.id.amount_input, "500");
    type(c, R.id.name_input, "Mary Wanjiru");
    click(c, R.id.send_button);
    // 600.1 + 500 = 1100.1 is over 1000, so the alert appears; the neutral button dismisses it.
    click(dialogWith("Daily Limit Reached").getButton(AlertDialog.BUTTON_NEUTRAL));
    type(c, R.id.amount_input, "399.9"); // 600.1 + 399.9 is the limit itself
    click(c, R.id.send_button);
    // Sending exactly up to the limit is allowed and opens the recipient screen.
    assertEquals(RecipientActivity.class, next(c).getClass());
  }

  // ---- helpers ----

  private static DB db() {
    return WaveApp.get(app()).getDB();
  }

  private static RecipientActivity sendToBank(ComposerActivity c, String amount, String country, String name) {
    type(c, R.id.amount_input, amount);
    click(c, R.id.receive_country);
    pick(ShadowDialog.getLatestDialog(), country);
    // A click toggles the box, so it is clicked only when it is not already checked.
    if (!((CheckBox) c.findViewById(R.id.bank_checkbox)).isChecked())
      click(c, R.id.bank_checkbox);
    type(c, R.id.name_input, name);
    click(c, R.id.send_button);
    return next(c);
  }

  private static void pick(Dialog dialog, String name) {
    ListView list = ((AlertDialog) dialog).getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object o = list.getAdapter().getItem(i);
      // List items are either countries or banks; any other item type throws ClassCastException.
      String n = o instanceof CountryUtil.Country ? ((CountryUtil.Country) o).getName() : ((CountryUtil.Bank) o).getName();
      if (n.equals(name)) {
        list.performItemClick(null, i, i);
        idle();
        return;
      }
    }
    // Fails the test when no item has that name.
    throw new AssertionError("no " + name);
  }

  /** The newest recipient as the backend holds it. */
  private static JSONObject serverRecipient() throws Exception {
    // Uses the app's own DBClient, so the query runs with the logged-in session; "{}" selects
    // everything.
    try (Response r = db().getDBClient().newCall("GET", "t/recipients", Collections.singletonMap("q", "{}")).execute()) {
      JSONArray rows = (JSONArray) ((JSONObject) JSONValue.parse(r.body().string())).get("recipients");
      // Takes the last row as the newest.
      return (JSONObject) rows.get(rows.size() - 1);
    }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
