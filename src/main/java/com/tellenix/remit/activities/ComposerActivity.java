/*
 * The transfer form. It picks the send and receive countries from the synced tables and converts
 * the typed amount at the srvdata rate. On every change it asks a hidden rates page for a
 * competitor's figure. onSend checks the day's volume against the user's limit, stores a local
 * transactions row that carries any unused promotion credit, and hands the row's client ID to
 * RecipientActivity. The recipient result then leads to IdentityActivity or straight to
 * TransactionConfirmationAlert. transactionCID links these steps and survives recreation through
 * the saved bundle.
 */
package com.tellenix.remit.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mychime.waveremit.app.R;
import com.tellenix.activities.TransactionsActivity;
import com.tellenix.activities.WaveActivity;
import com.tellenix.db.DB;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.remit.util.CountryPickerDialog;
import com.tellenix.remit.util.FacebookLogger;
import com.tellenix.remit.util.InviteAlert;
import com.tellenix.remit.util.PhoneSignatureRecorder;
import com.tellenix.remit.util.TransactionConfirmationAlert;
import com.tellenix.remit.util.TransactionUtil;
import com.tellenix.util.CountryUtil;
import com.tellenix.util.JSCompetitorRatesInterface;
import com.tellenix.util.UIUtil;
import com.tellenix.util.UserUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Home screen: the transfer form. A send creates a local transactions row, then runs recipient,
 * identity (while the user has no official name) and confirmation.
 */
public class ComposerActivity extends WaveActivity implements JSCompetitorRatesInterface.RatesInterfaceCallback {

    /**
     * Synced on every creation. setupForm, onSend and the dialogs read rows from these tables, so
     * each one is refreshed before the form is rebuilt.
     */
    private static final String[] USER_TABLES = {"users", "srvdata", "recipients", "paymentmethods", "promotions", "transactions"};
    /**
     * Request codes that tell onActivityResult whether the recipient step or the ID photo screen
     * returned.
     */
    private static final int REQUEST_RECIPIENT = 1;
    private static final int REQUEST_PHOTO = 2;

    private DB db;
    private PhoneSignatureRecorder signatureRecorder;
    private JSCompetitorRatesInterface ratesInterface;
    private CountryUtil.Country sendCountry;
    private CountryUtil.Country receiveCountry;
    private EditText amountInput;
    private EditText nameInput;
    private CheckBox bankCheckbox;
    private TextView competitorRate;
    /**
     * Client ID of the local transactions row made by onSend. It is null until the first send. It
     * is saved with the instance state so that a recipient result arriving after a rotation still
     * reaches the same row.
     */
    private DB.ClientID transactionCID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composer);
        db = getApp().getDB();
        // Used only after a successful sync, once the users row holds the server's send_signature.
        signatureRecorder = new PhoneSignatureRecorder(db);
        amountInput = (EditText) findViewById(R.id.amount_input);
        nameInput = (EditText) findViewById(R.id.name_input);
        bankCheckbox = (CheckBox) findViewById(R.id.bank_checkbox);
        competitorRate = (TextView) findViewById(R.id.competitor_rate);

        // The rates page is never shown. It only supplies the competitor functions called through
        // the interface, so the first fetch waits for the page to load.
        WebView webView = (WebView) findViewById(R.id.rates_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        ratesInterface = new JSCompetitorRatesInterface(this);
        ratesInterface.register(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                fetchCompetitorRates();
            }
        });
        webView.loadUrl(getApp().getHostURI() + "rates");

        // Each edit recomputes the received amount and starts a new competitor fetch for the new
        // amount.
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {updateAmounts();}
        });

        if (savedInstanceState != null)
            transactionCID = savedInstanceState.getParcelable("transactionCID");
        // Builds the form from the cached rows so it is usable at once. The sync callback builds
        // it again from fresh rows.
        setupForm();
        db.syncTables(USER_TABLES, new DB.SyncCallback() {
            @Override
            public void run(boolean success, JSONObject v, String message) {
                // On a failed sync the form stays as built from the cached rows.
                if (!success)
                    return;
                getTracker().updateProfile();
                FacebookLogger.FACEBOOK_LOGGER.setUserId(UserUtils.getUid(db),
                        JsonUtil.getString(db.tableWithName("users").one(), "mobile_country", ""));
                setupForm();
                // Only now is the users row here, with the server's send_signature. A composer
                // destroyed meanwhile (a rotation) leaves it to the one that replaced it.
                if (UIUtil.isRunning(ComposerActivity.this))
                    signatureRecorder.recordSignatureIfNeeded(ComposerActivity.this);
            }
        });
        // On recreation the intent was already handled.
        if (savedInstanceState == null)
            showTransactionsIfDone(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showTransactionsIfDone(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("transactionCID", transactionCID);
    }

    private void showTransactionsIfDone(Intent intent) {
        // Sent by TransactionConfirmationAlert after a transfer. TransactionsActivity tracks
        // "send: completed" once the server's row for WAITING_FOR_TX arrives.
        if (intent.getBooleanExtra("txDone", false) && intent.hasExtra("WAITING_FOR_TX")) {
            Intent i = new Intent(this, TransactionsActivity.class);
            // The 0 default is never used, because hasExtra was checked above.
            i.putExtra("WAITING_FOR_TX", intent.getLongExtra("WAITING_FOR_TX", 0));
            i.putExtra("SOURCE", "send");
            startActivity(i);
        }
    }

    /**
     * The send country is the user's mobile country, or US when none is known. The receive country
     * is the user's default_country_code when it is one of the receive countries; otherwise it is
     * the first of them. A missing code falls to the first. receiveCountries must return at least
     * one country here.
     */
    private void setupForm() {
        sendCountry = CountryUtil.getMobileCountryForLoggedInUser(db);
        if (sendCountry == null)
            sendCountry = CountryUtil.countryWithIso2(db, "us");
        ((TextView) findViewById(R.id.send_currency)).setText(sendCountry.getCurrencyDisplay());

        List<CountryUtil.Country> countries = CountryUtil.receiveCountries(db);
        CountryUtil.Country defaultCountry = CountryUtil.countryWithIso2OrNull(db,
                JsonUtil.getString(db.tableWithName("users").one(), "default_country_code", ""));
        setReceiveCountry(countries.contains(defaultCountry) ? defaultCountry : countries.get(0));
    }

    private void setReceiveCountry(CountryUtil.Country country) {
        // Every amount and competitor figure reads this field, so it is set before updateAmounts
        // runs.
        receiveCountry = country;
        ((TextView) findViewById(R.id.receive_country)).setText(country.getName());
        bankCheckbox.setVisibility(country.isBankCountry() ? View.VISIBLE : View.GONE);
        // A hidden checkbox is also unchecked, so onSend never passes isBankRecipient true for a
        // country without banks.
        if (!country.isBankCountry())
            bankCheckbox.setChecked(false);
        updateAmounts();
    }

    /**
     * Text such as "" or "." fails to parse and counts as zero, so the form shows a zero received
     * amount instead of throwing. "12.5" parses to 12.5.
     */
    private BigDecimal getSendAmount() {
        try {
            return new BigDecimal(amountInput.getText().toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Rates are nested as rates[sendCurrency][receiveCurrency]. A missing pair gives "0", so the
     * received amount shows as zero.
     */
    private BigDecimal getRate() {
        JSONObject rates = JsonUtil.getObject(db.tableWithName("srvdata").one(), "rates");
        // Read from the rate's text, so 1.333 stays exact rather than its binary double value.
        return new BigDecimal(JsonUtil.getString(JsonUtil.getObject(rates, sendCountry.getCurrency()),
                receiveCountry.getCurrency(), "0"));
    }

    /**
     * For example, 7 at rate 1.333 gives 9.331, and a scale of 2 cuts that to 9.33. ROUND_DOWN
     * would also turn 9.339 into 9.33.
     */
    private BigDecimal getReceiveAmount() {
        // Truncated to the receiving currency's scale, as TransactionConfirmationAlert does.
        return getSendAmount().multiply(getRate())
                .setScale(receiveCountry.getCurrencyQuantScale(), BigDecimal.ROUND_DOWN);
    }

    /**
     * The old competitor line described the previous amount, so it is hidden until
     * onRateFetchResult answers for the new one.
     */
    private void updateAmounts() {
        ((TextView) findViewById(R.id.receive_amount)).setText(
                receiveCountry.getAmountFormatter().format(getReceiveAmount()));
        competitorRate.setVisibility(View.GONE);
        fetchCompetitorRates();
    }

    private void fetchCompetitorRates() {
        // The fetch uses the current amount and currencies. The answer arrives later through
        // onRateFetchResult.
        ratesInterface.fetchCompetitorRates(sendCountry.getCurrency(), getSendAmount(), receiveCountry.getCurrency());
    }

    @Override
    public void onRateFetchResult(JSCompetitorRatesInterface.CompetitorRate[] rates) {
        // With no amount there is nothing to compare.
        if (rates == null || rates.length == 0 || getSendAmount().signum() == 0)
            return;
        // Only the first competitor returned is shown.
        competitorRate.setText(getString(R.string.composer_competitor, rates[0].name,
                receiveCountry.getAmountFormatter().format(rates[0].targetAmount)));
        competitorRate.setVisibility(View.VISIBLE);
    }

    public void onCompetitorRate(View view) {
        // The answer comes back through onExplanationResult.
        ratesInterface.fetchExplanation(sendCountry.getCurrency(), getSendAmount(), receiveCountry.getCurrency());
    }

    @Override
    public void onExplanationResult(String explanation) {
        // The answer can arrive after the screen has gone, and building a dialog then would fail.
        if (explanation != null && UIUtil.isRunning(this))
            new AlertDialog.Builder(this).setMessage(explanation).setNeutralButton("OK", null).show();
    }

    public void onChangeCountry(View view) {
        // Final so that the listener indexes into the same list the picker showed. which is a
        // position in this list.
        final List<CountryUtil.Country> countries = CountryUtil.receiveCountries(db);
        CountryPickerDialog.buildCountryPickerDialog(this, countries, receiveCountry.getIso2(), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setReceiveCountry(countries.get(which));
            }
        }).show();
    }

    /**
     * Runs when the user sends. It stops at the daily limit; otherwise it creates the transaction
     * and recipient state and opens RecipientActivity for a result.
     */
    public void onSend(View view) {
        JSONObject user = db.tableWithName("users").one();
        JSONObject limits = JsonUtil.getObject(user, "limits");
        // The day starts at midnight in the sending country's limits time zone.
        Calendar midnight = Calendar.getInstance(sendCountry.getLimitsTimeZone());
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Example: a day limit of 500 with 420 already sent today and 100 typed gives 520, which
        // is over 500, so the alert shows and nothing is created. A total of exactly 500 passes,
        // because only "greater than" blocks.
        BigDecimal volume = TransactionUtil.getVolumeSince(db, midnight.getTime()).add(getSendAmount());
        // Without a "day" key in limits there is no daily cap.
        if (limits.containsKey("day") && volume.compareTo(JsonUtil.getBigDecimal(limits, "day", 0.0)) > 0) {
            showLimitAlert();
            return;
        }

        FacebookLogger.FACEBOOK_LOGGER.logStartedTxFlowEvent(receiveCountry.getIso2());
        JSONArray paymentMethods = db.tableWithName("paymentmethods").contents();
        JSONObject tx = new JSONObject();
        tx.put("send_amount", getSendAmount().toString());
        tx.put("send_currency", sendCountry.getCurrency());
        // Credit that no transfer has used yet goes on this one, converted and cut to the receiving
        // currency's scale one promotion at a time, as TransactionConfirmationAlert adds a credit.
        BigDecimal rate = getRate();
        BigDecimal receiveAmount = getReceiveAmount();
        JSONArray promosApplied = new JSONArray();
        // A promotion without tx_id is still unused. Example: a received amount of 133.30 at rate
        // 1.333 plus a promotion of 5 adds 6.665, giving 139.965, which truncates to 139.96. Each
        // promotion is truncated right after it is added.
        for (Object _promo : db.tableWithName("promotions").contents()) {
            JSONObject promo = (JSONObject) _promo;
            if (promo.get("tx_id") == null) {
                receiveAmount = receiveAmount.add(JsonUtil.getBigDecimal(promo, "amount", 0.00).multiply(rate))
                        .setScale(receiveCountry.getCurrencyQuantScale(), BigDecimal.ROUND_DOWN);
                promosApplied.add(JsonUtil.getLong(promo, "promo_id", -1L));
            }
        }
        tx.put("receive_amount", receiveAmount.toString());
        tx.put("receive_currency", receiveCountry.getCurrency());
        tx.put("exchange_rate", rate.toString());
        tx.put("promos_value", TransactionUtil.getPromoSum(db).toString());
        tx.put("promos_applied", promosApplied);
        // The first saved payment method, or -1 when none is saved.
        tx.put("p_id", paymentMethods.isEmpty() ? -1L : JsonUtil.getLong((JSONObject) paymentMethods.get(0), "p_id", -1L));
        // Created before the recipient step so that every later screen refers to the same row
        // through transactionCID.
        transactionCID = db.tableWithName("transactions").create(tx);

        String name = nameInput.getText().toString();
        DB.Table recipients = db.tableWithName("recipients");
        JSONObject saved = null;
        // Names match case-insensitively. When several saved recipients share a name, the last one
        // in the table wins.
        for (Object r : recipients.contents()) {
            if (name.equalsIgnoreCase(JsonUtil.getString((JSONObject) r, "name", null)))
                saved = (JSONObject) r;
        }

        Intent intent = new Intent(this, RecipientActivity.class);
        if (saved != null) {
            intent.putExtra("recipientID", (int) JsonUtil.getLong(saved, "r_id", -1L));
        } else {
            // With no saved match, an empty local recipients row is created. RecipientActivity
            // fills it, starting from partialName and the bank flag.
            intent.putExtra("recipientCID", recipients.create(new JSONObject()));
            intent.putExtra("partialName", name);
            intent.putExtra("isBankRecipient", bankCheckbox.isChecked());
        }
        intent.putExtra("transactionCID", transactionCID);
        intent.putExtra("countryIso2", receiveCountry.getIso2());
        startActivityForResult(intent, REQUEST_RECIPIENT);
    }

    private void showLimitAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.composer_limit_title)
                .setMessage(R.string.composer_limit_message)
                .setNeutralButton("OK", null);
        // The raise button is offered only when TransactionUtil.limitsCanRaise allows it;
        // otherwise the alert has just OK.
        if (TransactionUtil.limitsCanRaise(db)) {
            builder.setPositiveButton(R.string.composer_limit_raise, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without transactionCID the photo screen counts as a limit raise.
                    Intent intent = new Intent(ComposerActivity.this, RemitLicensePhotoActivity.class);
                    intent.putExtra("titleText", JsonUtil.getString(db.tableWithName("srvdata").one(),
                            "photo_text_flow", "Take a clear photo of a govt ID"));
                    startActivityForResult(intent, REQUEST_PHOTO);
                }
            });
        }
        builder.show();
    }

    /**
     * Handles the ID photo return and, for a successful recipient step, decides between the
     * identity screen and the confirmation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A received ID photo can raise the daily limit, so the users row is fetched again.
        if (requestCode == REQUEST_PHOTO)
            db.tableWithName("users").syncLatestInBackground(null);
        // A cancelled recipient step leaves the created transactions row as it is and returns to
        // the form.
        if (requestCode != REQUEST_RECIPIENT || resultCode != RESULT_OK)
            return;
        // IdentityActivity shows the confirmation itself once the identity is saved.
        if (JsonUtil.getString(db.tableWithName("users").one(), "official_name", "").isEmpty()) {
            Intent intent = new Intent(this, IdentityActivity.class);
            intent.putExtra("transactionCID", transactionCID);
            startActivity(intent);
        } else {
            // The user already has an official name, so the confirmation is shown directly for the
            // same row.
            new TransactionConfirmationAlert(this, getTracker(), db, transactionCID).show();
        }
    }

    public void onHistory(View view) {
        startActivity(new Intent(this, TransactionsActivity.class));
    }

    public void onHelp(View view) {
        Intent intent = new Intent(this, SupportActivity.class);
        // Support opens for the currently chosen receive country.
        intent.putExtra("country", receiveCountry.getIso2());
        startActivity(intent);
    }

    public void onInvite(View view) {
        JSONObject user = db.tableWithName("users").one();
        // An empty promo code is passed when the users row has none.
        new InviteAlert().show(this, getTracker(), JsonUtil.getString(user, "promo_code", ""),
                db.tableWithName("srvdata").one());
    }
}
