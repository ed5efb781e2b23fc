/*
 * Collects a card number, expiry and CVC, validated against next_button, plus an address whose
 * fields depend on the card's country. That country comes from a BIN lookup fed on each card-field
 * edit, with the user's mobile country as the fallback. Switching it reshapes the address fields
 * and their formatters. For UK cards the postal code's editor action fetches address suggestions
 * and fills the fields from the chosen one. onSave gets a Braintree nonce, and savePaymentMethod
 * stores it with last4, country and the visible address fields, merges the returned row, then
 * either finishes or repoints the transaction and reopens its confirmation.
 */
package com.tellenix.remit.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.mychime.waveremit.app.R;
import com.tellenix.activities.WaveActivity;
import com.tellenix.api.AddressCompletionService;
import com.tellenix.db.DB;
import com.tellenix.db.RetrofitUICallback;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.regexformatter.RegexFormatter;
import com.tellenix.regexformatter.RegexWatcher;
import com.tellenix.remit.util.BinFetcher;
import com.tellenix.remit.util.FacebookLogger;
import com.tellenix.remit.util.TransactionConfirmationAlert;
import com.tellenix.util.CountryUtil;
import com.tellenix.util.Luhn;
import com.tellenix.util.validation.EditTextValidationBehaviour;
import com.tellenix.util.validation.FieldCheckers;
import com.tellenix.util.validation.ValidationManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Card entry behind "Update Card". Tokenizes the card with Braintree, saves the nonce to
 * t/paymentmethods, points the transaction at the saved card and shows its confirmation again.
 */
public class PaymentMethodActivity extends WaveActivity {
    /**
     * Parallel arrays: index i pairs a JSON key with its view ID, and addressWatchers uses the
     * same index.
     */
    private static final String[] ADDRESS_FIELDS = {"address_line", "city", "postal_code"};
    private static final int[] ADDRESS_FIELD_IDS = {R.id.address_line, R.id.city, R.id.postal_code};

    /**
     * The formatter currently attached to each address field. It is kept so it can be removed when
     * the country changes, and it is null where the country has no formatter.
     */
    private final RegexWatcher[] addressWatchers = new RegexWatcher[ADDRESS_FIELDS.length];
    private DB db;
    private DB.ClientID transactionCID;
    /**
     * -1 when the intent has none, which means a new card. A value of 0 or more is sent as p_id so
     * the save applies to that card.
     */
    private long paymentMethodID;
    private BinFetcher binFetcher;
    /**
     * The country last applied to the address fields. updateCountry compares against it to skip
     * work, and it is saved as the card's country.
     */
    private String countryIso2;
    private EditText cardNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        db = getApp().getDB();
        binFetcher = new BinFetcher(db.getDBClient());
        // Null when the screen was not opened for a transaction. A successful save then just
        // finishes.
        transactionCID = getIntent().getParcelableExtra("transactionCID");
        paymentMethodID = getIntent().getLongExtra("paymentMethodID", -1);
        cardNumber = (EditText) findViewById(R.id.card_number);
        EditText expiry = (EditText) findViewById(R.id.expiry);

        JSONObject card = paymentMethodID >= 0 ? db.tableWithName("paymentmethods").get(paymentMethodID) : null;
        // Only a hint: the existing card's last four digits are shown, but the full number must
        // still be typed. clearCC suppresses even the hint.
        if (card != null && !getIntent().getBooleanExtra("clearCC", false))
            cardNumber.setHint(getString(R.string.payment_card_number_hint_last4, JsonUtil.getString(card, "last4", "")));

        // Two digits, a slash and two digits. The same watcher also backs the expiry validator
        // below.
        RegexWatcher expiryWatcher = new RegexWatcher(expiry, "([0-9]{2})/([0-9]{2})");
        expiry.addTextChangedListener(expiryWatcher);

        new ValidationManager(this, R.id.next_button).addTextField(
                R.id.card_number,
                R.id.card_number_error_message,
                new EditTextValidationBehaviour.ValidationChecker() {
                    @Override
                    public String getErrorForValue(String value) {
                        // Spaces and dashes are stripped first, so a grouped 16-digit number
                        // counts as 16. It needs 12 to 19 digits and must also pass the Luhn
                        // check.
                        String digits = value.replaceAll("[^0-9]", "");
                        boolean valid = digits.length() >= 12 && digits.length() <= 19 && Luhn.isValidNumber(digits);
                        return valid ? null : getString(R.string.payment_card_number_error);
                    }
                })
                .addTextField(
                        R.id.expiry,
                        R.id.expiry_error_message,
                        new FieldCheckers.RegexFieldValidator(expiryWatcher, getString(R.string.payment_expiry_error)))
                .addTextField(
                        R.id.cvc,
                        R.id.cvc_error_message,
                        new EditTextValidationBehaviour.ValidationChecker() {
                            @Override
                            public String getErrorForValue(String value) {
                                // Three or four digits only; any other character fails.
                                return value.matches("[0-9]{3,4}") ? null : getString(R.string.payment_cvc_error);
                            }
                        });

        // The BIN lookup answers later without a callback, so its country is picked up on the next
        // edit of any card field.
        TextWatcher countryWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {updateCountry();}
        };
        // All three fields, because the lookup result may only be ready while the user is typing
        // the expiry or CVC.
        for (int id : new int[] {R.id.card_number, R.id.expiry, R.id.cvc})
            ((EditText) findViewById(id)).addTextChangedListener(countryWatcher);
        // Sets the address fields for the fallback country before anything is typed.
        updateCountry();

        ((EditText) findViewById(R.id.postal_code)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false outside gb leaves the keyboard action to its default handling.
                if (!"gb".equals(countryIso2))
                    return false;
                suggestAddresses(v.getText().toString());
                return true;
            }
        });
    }

    private String cardDigits() {
        return cardNumber.getText().toString().replaceAll("[^0-9]", "");
    }

    /**
     * The card's country is the BIN's, else the user's mobile country. Its address_fields decide
     * which address fields show and how they are entered.
     */
    private void updateCountry() {
        // Passes the current digits to the fetcher. The country read next may come from a lookup
        // started on an earlier call.
        binFetcher.updateCCInput(cardDigits());
        String iso2 = binFetcher.getCountryIso2();
        if (iso2 == null)
            iso2 = CountryUtil.getMobileCountryForLoggedInUser(db).getIso2();
        // An unchanged country returns early, so the formatters are not rebuilt on every
        // keystroke.
        if (iso2.equals(countryIso2))
            return;
        countryIso2 = iso2;

        CountryUtil.Country country = CountryUtil.countryWithIso2(db, iso2);
        for (int i = 0; i < ADDRESS_FIELDS.length; i++) {
            EditText field = (EditText) findViewById(ADDRESS_FIELD_IDS[i]);
            // Visibility, hint, input type and formatter all come from the country's
            // address_fields.
            field.setVisibility(country.getAddressFieldExists(ADDRESS_FIELDS[i]) ? View.VISIBLE : View.GONE);
            field.setHint(country.getAddressFieldPlaceholder(ADDRESS_FIELDS[i]));
            field.setInputType(country.getAddressFieldInputType(ADDRESS_FIELDS[i]));
            // The old watcher is removed first, so two formatters never act on one field.
            field.removeTextChangedListener(addressWatchers[i]);
            RegexFormatter formatter = country.getAddressFieldRegexFormatter(ADDRESS_FIELDS[i]);
            addressWatchers[i] = formatter == null ? null : new RegexWatcher(field, formatter);
            if (formatter != null)
                field.addTextChangedListener(addressWatchers[i]);
        }
    }

    private void suggestAddresses(String postalCode) {
        final AddressCompletionService service = db.getApiServiceProvider().create(AddressCompletionService.class);
        service.getSuggestions(postalCode).enqueue(new RetrofitUICallback.Builder<>(this, new Callback<AddressCompletionService.AddressSuggestion[]>() {
            @Override
            public void onResponse(Call<AddressCompletionService.AddressSuggestion[]> call, Response<AddressCompletionService.AddressSuggestion[]> response) {
                final AddressCompletionService.AddressSuggestion[] suggestions = response.body();
                // Each suggestion's lines are joined with ", "; lines "A" and "B" give "A, B".
                CharSequence[] items = new CharSequence[suggestions.length];
                for (int i = 0; i < suggestions.length; i++) {
                    StringBuilder item = new StringBuilder();
                    for (AddressCompletionService.Line line : suggestions[i].lines)
                        item.append(item.length() > 0 ? ", " : "").append(line.text);
                    items[i] = item;
                }
                new AlertDialog.Builder(PaymentMethodActivity.this)
                        .setTitle(R.string.payment_choose_address)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Details are fetched only for the picked suggestion, by its
                                // place_id, through the same service.
                                fillAddress(service.detailsForSuggestion(suggestions[which].place_id));
                            }
                        })
                        .show();
            }

            @Override
            public void onFailure(Call<AddressCompletionService.AddressSuggestion[]> call, Throwable t) {}
        }).build());
    }

    private void fillAddress(Call<AddressCompletionService.AddressCompletionResult> details) {
        details.enqueue(new RetrofitUICallback.Builder<>(this, new Callback<AddressCompletionService.AddressCompletionResult>() {
            @Override
            public void onResponse(Call<AddressCompletionService.AddressCompletionResult> call, Response<AddressCompletionService.AddressCompletionResult> response) {
                // All three fields are overwritten with the chosen address, replacing what was
                // typed.
                AddressCompletionService.AddressCompletionResult address = response.body();
                ((EditText) findViewById(R.id.address_line)).setText(address.address_line);
                ((EditText) findViewById(R.id.city)).setText(address.city);
                ((EditText) findViewById(R.id.postal_code)).setText(address.postal_code);
            }

            @Override
            public void onFailure(Call<AddressCompletionService.AddressCompletionResult> call, Throwable t) {}
        }).build());
    }

    public void onSave(View view) {
        // An empty key is used when srvdata has none. A key that Braintree rejects raises the
        // InvalidArgumentException handled by the catch below.
        String tokenizationKey = JsonUtil.getString(db.tableWithName("srvdata").one(), "braintree_tokenization_key", "");
        try {
            BraintreeFragment bf = BraintreeFragment.newInstance(this, tokenizationKey);

            // Dismissed by the Braintree error or when the save answers.
            final ProgressDialog dialog = ProgressDialog.show(this, null, null);
            // The custom layout replaces the default dialog content once the dialog is showing.
            dialog.setContentView(R.layout.progress_dialog);

            bf.addListener(new PaymentMethodNonceCreatedListener() {
                @Override
                public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                    // The dialog is passed on so that it stays up until the server save answers.
                    savePaymentMethod(paymentMethodNonce.getNonce(), dialog);
                }
            });
            bf.addListener(new BraintreeErrorListener() {
                @Override
                public void onError(Exception e) {
                    dialog.dismiss();
                    showError(e.getMessage());
                }
            });

            CardBuilder cardBuilder = new CardBuilder()
                    .cardNumber(cardDigits())
                    .expirationDate(((EditText) findViewById(R.id.expiry)).getText().toString())
                    .cvv(((EditText) findViewById(R.id.cvc)).getText().toString());
            // Tokenizing runs asynchronously. Its outcome arrives through one of the two listeners
            // above.
            Card.tokenize(bf, cardBuilder);
        } catch (InvalidArgumentException ex) {
            showError(ex.getMessage());
        }
    }

    private void savePaymentMethod(String nonce, final ProgressDialog dialog) {
        String digits = cardDigits();
        JSONObject json = new JSONObject();
        json.put("nonce", nonce);
        // The last four digits; for example, 16 digits give substring(12).
        json.put("last4", digits.substring(digits.length() - 4));
        json.put("country", countryIso2);
        for (int i = 0; i < ADDRESS_FIELDS.length; i++) {
            EditText field = (EditText) findViewById(ADDRESS_FIELD_IDS[i]);
            // Only visible fields are sent, so text left in a field hidden for this country stays
            // out of the request.
            if (field.getVisibility() == View.VISIBLE)
                json.put(ADDRESS_FIELDS[i], field.getText().toString());
        }
        if (paymentMethodID >= 0)
            json.put("p_id", paymentMethodID);

        final DB.Table paymentMethods = db.tableWithName("paymentmethods");
        paymentMethods.save(json, new DB.SyncCallback() {
            @Override
            public void run(boolean success, JSONObject data, String errorMsg) {
                dialog.dismiss();
                if (!success) {
                    showError(errorMsg);
                    return;
                }
                // The server's row is wrapped in a one-element array, because mergeResult takes a
                // list of rows.
                JSONObject result = (JSONObject) data.get("result");
                JSONArray rows = new JSONArray();
                rows.add(result);
                paymentMethods.mergeResult(rows);
                FacebookLogger.FACEBOOK_LOGGER.logSavedDebitCardInformationEvent();
                // With no transaction, the card is only saved for later use.
                if (transactionCID == null) {
                    finish();
                    return;
                }

                // Only p_id changes in the local transaction row. The confirmation then shows
                // again with the new card.
                JSONObject u = new JSONObject();
                u.put("p_id", result.get("p_id"));
                db.tableWithName("transactions").update(transactionCID, u);
                new TransactionConfirmationAlert(PaymentMethodActivity.this, getTracker(), db, transactionCID).show();
            }
        });
    }

    /**
     * Shows a Braintree, network or server message in a dismissible alert.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }
}
