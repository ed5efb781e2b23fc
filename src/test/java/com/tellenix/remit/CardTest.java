/*
 * Tests the card entry screen. Each test first signs up a US user, syncs the users and srvdata
 * tables and opens PaymentMethodActivity, and only then types into the card fields. The address
 * fields switch to the card's country once the backend answers the lookup of the card number's
 * BIN. The tests cover the UK postcode lookup, the Luhn check and the fall-back to the user's
 * country. They also check that a lookup answer arriving after the card has changed again is
 * ignored.
 */
package com.tellenix.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mychime.waveremit.app.R;
import com.tellenix.db.DB;
import com.tellenix.db.DBClient;
import com.tellenix.remit.activities.PaymentMethodActivity;
import com.tellenix.util.WaveApp;

import org.junit.Before;
import org.junit.Test;

/** The card screen. */
public class CardTest extends AppTestBase {
  private PaymentMethodActivity p;

  @Before
  public void openCardScreen() throws Exception {
    signUp("Jane Doe", "jane@example.com", "+12125551234", "us", "secret123");
    final DB db = WaveApp.get(app()).getDB();
    final boolean[] synced = new boolean[1];
    // The flag is set only on a successful sync; a failed sync leaves it false and waitFor times
    // out.
    db.syncTables(new String[] {"users", "srvdata"}, (success, v, message) -> synced[0] = success);
    waitFor("users and srvdata", () -> synced[0]);
    Intent intent = new Intent(app(), PaymentMethodActivity.class);
    intent.putExtra("paymentMethodID", -1L);
    intent.putExtra("clearCC", true);
    p = start(intent);
  }

  @Test
  public void gbCardTakesGbAddressFilledFromPostcode() {
    // Before any card is typed, the form follows the user's own US address.
    assertEquals("ZIP code", hint(R.id.postal_code));
    enterGbCard();
    assertEquals("House number and street", hint(R.id.address_line));
    assertEquals("Town or city", hint(R.id.city));
    type(p, R.id.postal_code, "CB1 2JW");
    // Pressing done on the postcode starts the address lookup.
    field(R.id.postal_code).onEditorAction(EditorInfo.IME_ACTION_DONE);
    AlertDialog choose = dialogWith("Choose your address");
    // Picks the second address the lookup offered.
    choose.getListView().performItemClick(null, 1, 1);
    shadowOf(Looper.getMainLooper()).idle();
    waitFor("the address", () -> "2 Station Road".equals(text(R.id.address_line)));
    assertEquals("Cambridge", text(R.id.city));
    assertEquals("CB1 2JW", text(R.id.postal_code));
    assertTrue(p.findViewById(R.id.next_button).isEnabled());
  }

  @Test
  public void cardNumberMustPassLuhnAndItsBinSetsCountry() throws Exception {
    enterGbCard();
    // The last digit differs from the valid "…7897", so the Luhn check fails.
    type(p, R.id.card_number, "4462 0312 3456 7890");
    assertFalse(p.findViewById(R.id.next_button).isEnabled());
    // A card whose BIN the backend does not know falls back to the user's own country.
    type(p, R.id.card_number, "6011 0009 9013 9424");
    assertTrue(p.findViewById(R.id.next_button).isEnabled());
    assertEquals("ZIP code", hint(R.id.postal_code));
    // The gb answer comes in after the card has changed again, while the new lookup is held up.
    field(R.id.card_number).setText("4462 0312 3456 7897");
    while (DBClient.getSharedOkHttpClient().dispatcher().runningCallsCount() > 0) Thread.sleep(20);
    synchronized (backend) {
      type(p, R.id.card_number, "6011 0009 9013 9424");
      type(p, R.id.cvc, "123");
      // Inside this block the new lookup stays unanswered, so "ZIP code" shows the late gb answer
      // was not applied to the changed card.
      assertEquals("ZIP code", hint(R.id.postal_code));
    }
  }

  /** Types a gb card, expiry and CVC; the address fields follow the BIN on the edit after its answer. */
  private void enterGbCard() {
    type(p, R.id.card_number, "4462 0312 3456 7897");
    type(p, R.id.expiry, "12/30");
    waitFor("the gb address fields", () -> {
      // Re-typing the CVC on each round makes the edit that applies the BIN answer once it has
      // arrived.
      type(p, R.id.cvc, "123");
      return "Postcode".equals(hint(R.id.postal_code));
    });
    assertTrue(p.findViewById(R.id.next_button).isEnabled());
  }

  private EditText field(int id) {
    return (EditText) p.findViewById(id);
  }

  private String hint(int id) {
    // String.valueOf turns a missing hint into "null" rather than throwing.
    return String.valueOf(field(id).getHint());
  }

  private String text(int id) {
    return field(id).getText().toString();
  }
}
