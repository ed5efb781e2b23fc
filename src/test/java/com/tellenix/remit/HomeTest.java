/*
 * Drives the composer screen of a freshly signed-up user under Robolectric through its home
 * actions: the transfer history, the support list, the invite dialog and the competitor-rate line
 * fed by a rates web page. Setup signs the user up, opens the composer and reads the promo code
 * from the local users table, and each test starts from that state. Transfers are created directly
 * at the backend from saved recipient and payment rows. The rates page's answers are injected by
 * calling its JavaScript bridge objects through reflection, so no page script runs.
 */
package com.tellenix.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.mychime.waveremit.app.R;
import com.tellenix.activities.TransactionsActivity;
import com.tellenix.db.DB;
import com.tellenix.remit.activities.ComposerActivity;
import com.tellenix.remit.activities.SupportActivity;
import com.tellenix.util.WaveApp;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Method;

/** From the composer: the transfers list, support, invite and competitor rates. */
public class HomeTest extends AppTestBase {
  /**
   * The session id from sign-up is used for every backend call, and the promo code is the one the
   * invite dialog and its messages must show.
   */
  private String sid, promoCode;
  private DB db;
  private ComposerActivity composer;

  @Before
  public void signUpJaneAndOpenComposer() throws Exception {
    JSONObject user = signUp("Jane Doe", "jane@example.com", "+12125551234", "us", "secret123");
    sid = (String) user.get("s_id");
    db = WaveApp.get(app()).getDB();
    composer = openComposer();
    // Read from the local users table once the composer is open; the invite test expects this same
    // code in the dialog and in both messages.
    promoCode = (String) db.tableWithName("users").one().get("promo_code");
  }

  /** Sends usd dollars to Kenya through the backend's API. */
  private void transfer(int usd) throws Exception {
    // Each call saves a new recipient and payment method, then a transaction linking their ids.
    // The receive amount is the send amount times 128.5, so 10 gives 1285.0 and 20 gives 2570.0.
    Object rid = save("recipients", sid, "{\"name\":\"John Kamau\",\"mobile\":\"+254712345678\"}").get("r_id");
    Object pid = save("paymentmethods", sid, "{\"nonce\":\"nonce|4111111111111111|12/30|123\",\"country\":\"us\"}").get("p_id");
    save("transactions", sid, "{\"password\":\"secret123\",\"r_id\":" + rid + ",\"p_id\":" + pid + ",\"send_currency\":\"USD\","
        + "\"receive_currency\":\"KES\",\"send_amount\":\"" + usd + "\",\"receive_amount\":\"" + usd * 128.5 + "\"}");
  }

  /**
   * Opens the history from the composer and waits until the list has exactly rows children, a
   * count that includes the balance line when one is shown.
   */
  private TransactionsActivity history(int rows) {
    click(composer, R.id.history_button);
    TransactionsActivity tx = next(composer);
    waitFor(rows + " rows", () -> list(tx).getChildCount() == rows);
    return tx;
  }

  private static ListView list(TransactionsActivity tx) {
    return (ListView) tx.findViewById(R.id.list);
  }

  /** Drags the row from its right edge to its left edge. */
  private static SwipeLayout.Status swipeLeft(View row) {
    // All events share one timestamp, and the moves step 40 pixels left from the right edge. A
    // 200-pixel row gets a down at 195, moves at 160, 120, 80 and 40, and an up at 5.
    long t = SystemClock.uptimeMillis();
    float w = row.getWidth(), y = row.getHeight() / 2f;
    row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, y, 0));
    for (float x = w - 40; x > 5; x -= 40) row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
    row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
    // The row must be a SwipeLayout; its status tells whether the drag opened it.
    return ((SwipeLayout) row).getOpenStatus();
  }

  @Test
  public void historyShowsBalanceAndTransfersNewestFirstAndHidesASwipedOne() throws Exception {
    transfer(10);
    transfer(20);
    // Redeemed credit that no transfer has used is the balance.
    post("a/redeem_promocode", sid, "code", "WELCOME10");
    // Three children: the balance line and the two transfers.
    TransactionsActivity tx = history(3);
    String shown = textOf(list(tx));
    assertTrue(shown, shown.startsWith("Your balance: $10.00"));
    // The later transfer, 20 × 128.5 = 2,570, must appear before the earlier one, 10 × 128.5 =
    // 1,285.
    assertTrue(shown, shown.indexOf("2,570") < shown.indexOf("1,285"));

    // Child 0 is the balance line, so child 1 is the newest transfer.
    View newest = list(tx).getChildAt(1);
    assertEquals(SwipeLayout.Status.Open, swipeLeft(newest));
    click(newest.findViewById(R.id.swipe_delete));
    // Hiding removes the row, leaving the balance line and the older transfer.
    waitFor("the hidden row to go", () -> list(tx).getChildCount() == 2);
    assertFalse(textOf(list(tx)).contains("2,570"));
    assertTrue(textOf(list(tx)).contains("1,285"));
  }

  @Test
  public void processingTransferRefreshesItselfUntilDelivered() throws Exception {
    transfer(10);
    TransactionsActivity tx = history(1);
    View row = list(tx).getChildAt(0);
    // Right after creation the transfer shows as processing, with its indicator text visible.
    assertTrue(textOf(row).contains("Processing"));
    assertTrue(row.findViewById(R.id.processing_indicator_description).isShown());
    // Nothing in the test refreshes the list, so the change to delivered has to come from the
    // screen itself.
    waitFor("the row to turn delivered", () -> textOf(list(tx)).contains("Delivered"));
    assertFalse(list(tx).getChildAt(0).findViewById(R.id.processing_indicator_description).isShown());
  }

  @Test
  public void supportActionsSendTheirIntentsAndFaqFollowsTheCountry() {
    click(composer, R.id.help_button);
    SupportActivity s = next(composer);
    ListView l = s.getListView();
    // Expected scheme and target of the first four support rows, in list order.
    String[] sent = {"mailto:help@company.example", "sms:+12125550100", "tel:+12125550100", "http://www.company.example/help"};
    for (int i = 0; i < 4; i++) {
      l.performItemClick(l.getChildAt(i), i, 0);
      Intent intent = shadowOf(s).getNextStartedActivity();
      // Some actions go through a chooser, whose wrapped intent carries the real target.
      if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // getSchemeSpecificPart drops the scheme, so the scheme is added back to compare whole URIs.
      assertEquals(sent[i], intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart());
    }
    assertFalse(textOf(l).contains("To their mobile wallet."));
    // Clicking row 5 expands its answer; idling the main looper lets the redraw run before the
    // text check.
    l.performItemClick(l.getChildAt(5), 5, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(textOf(l).contains("To their mobile wallet."));

    // Row 4 holds the country picker; choosing item 1 in its dialog switches the open answer to
    // Kenya's wording.
    click(l.getChildAt(4).findViewById(R.id.country_button));
    ListView countries = dialogWith("Select Country").getListView();
    countries.performItemClick(countries.getChildAt(1), 1, 1);
    shadowOf(Looper.getMainLooper()).idle();
    // The open entry now answers for Kenya.
    assertTrue(textOf(l).contains("Kenya\nHow does my recipient get the money?\nTo their mobile money wallet or bank account."));
  }

  @Test
  public void inviteShowsPromoCodeAndSendsTextAndEmail() {
    click(composer, R.id.invite_button);
    // The dialog is found by the promo code it shows.
    AlertDialog invite = dialogWith(promoCode);
    click(invite.findViewById(R.id.btn_text));
    Intent text = shadowOf(composer).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, text.getAction());
    assertEquals("vnd.android-dir/mms-sms", text.getType());
    assertTrue(text.getStringExtra("sms_body").contains(promoCode));
    // Choosing a channel closes the dialog, so the e-mail check opens it again.
    assertFalse(invite.isShowing());

    click(composer, R.id.invite_button);
    click(dialogWith(promoCode).findViewById(R.id.btn_email));
    // The e-mail intent arrives wrapped in EXTRA_INTENT, so it is unwrapped before its action is
    // checked.
    Intent email = shadowOf(composer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, email.getAction());
    assertTrue(email.getDataString(), email.getDataString().matches("mailto:\\?subject=.*&body=.*" + promoCode + ".*"));
  }

  /** Answers the rates page's bridge call as its script would. */
  private void pageReturns(String bridge, String json) throws Exception {
    // The bridge object is looked up by the name the page script calls it under.
    Object js = shadowOf((WebView) composer.findViewById(R.id.rates_webview)).getJavascriptInterface(bridge);
    // setAccessible lets the call go through even if the bridge class is not public. Idling
    // afterwards runs whatever the bridge posted to the main thread.
    Method m = js.getClass().getMethod("returnResult", String.class);
    m.setAccessible(true);
    m.invoke(js, json);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void competitorRateShowsTheBestOfferAndItsExplanation() throws Exception {
    type(composer, R.id.amount_input, "100");
    WebView page = (WebView) composer.findViewById(R.id.rates_webview);
    // Firing onPageFinished by hand makes the composer run the rate query for the current amount.
    // USD, 100 and ETB are the send currency, the typed amount and the receive currency the test
    // leaves unchanged.
    page.getWebViewClient().onPageFinished(page, backend.getHostURI() + "rates");
    assertTrue(shadowOf(page).getLastLoadedUrl().contains("getCompetitorsAndFees(\"USD\",100,\"ETB\")"));
    // rates.html for 100 USD to ETB at 56.5
    pageReturns("rateloader", "[{\"name\":\"GlobeRemit\",\"targetAmount\":5344.06},"
        + "{\"name\":\"QuickCash Transfer\",\"targetAmount\":5153.34},{\"name\":\"HighStreet Bank\",\"targetAmount\":4025.62}]");
    TextView rate = (TextView) composer.findViewById(R.id.competitor_rate);
    assertTrue(rate.isShown());
    // The highest targetAmount, 5344.06, is shown as a whole number with a thousands separator.
    assertEquals("GlobeRemit would deliver 5,344 ETB", rate.getText().toString());

    // Tapping the line asks the page to explain the same amount and currencies.
    click(rate);
    assertTrue(shadowOf(page).getLastLoadedUrl().contains("getFeesExplanation(\"USD\",100,\"ETB\")"));
    String why = "GlobeRemit charges a fee of 2.99 USD and adds 2.5% to the exchange rate, so your recipient would get "
        + "5344.06 ETB. We charge no fee: your recipient gets 5650 ETB.";
    pageReturns("descriptionloader", "{\"popupMessage\":\"" + why + "\"}");
    // The bridge's popupMessage must appear as a dialog with that exact text; the 5650 in it is
    // 100 at 56.5.
    dialogWith(why);
  }

  @Test
  public void competitorRateHidesWhenTheAmountChangesOrThePageHasNoOffer() throws Exception {
    type(composer, R.id.amount_input, "100");
    // There is no onPageFinished call here: the rateloader answer alone is enough to show the
    // line.
    pageReturns("rateloader", "[{\"name\":\"GlobeRemit\",\"targetAmount\":5344.06}]");
    TextView rate = (TextView) composer.findViewById(R.id.competitor_rate);
    assertTrue(rate.isShown());
    type(composer, R.id.amount_input, "200");
    // Changing the amount hides the old offer at once, before any new answer comes.
    assertFalse(rate.isShown());
    pageReturns("rateloader", "[]");
    // Neither an empty array nor a non-JSON error answer brings the line back.
    pageReturns("rateloader", "RECEIVED_ERROR");
    assertFalse(rate.isShown());
    // With no amount there is no competitor line, whatever the page answers.
    type(composer, R.id.amount_input, "");
    pageReturns("rateloader", "[{\"name\":\"HighStreet Bank\",\"targetAmount\":0}]");
    assertFalse(rate.isShown());
  }
}
