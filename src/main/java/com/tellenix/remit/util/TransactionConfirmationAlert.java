/*
 * Shows the transaction-confirmation dialog for one locally stored transfer and sends it to the
 * server once the user types their password. The constructor loads the transaction row into `tx`
 * and fills the layout through setupTransactionUI, which runs again after a promo code is
 * redeemed. Redeeming a code (addPromoCode, then submitPromoCode) changes `tx` in place by adding
 * the credit to the receive amount and recording the promo id. submitPassword copies `tx`, adds
 * the password and passes it to submitTransaction. On success that marks the applied promos as
 * used and opens the composer screen; on failure it shows a card-update dialog or passes the error
 * to handleError.
 */
package com.tellenix.remit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mychime.waveremit.app.R;
import com.tellenix.api.StandardUserError;
import com.tellenix.db.DB;
import com.tellenix.db.DBClient;
import com.tellenix.db.TXData;
import com.tellenix.db.UICallback;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.remit.activities.ComposerActivity;
import com.tellenix.remit.activities.PaymentMethodActivity;
import com.tellenix.util.Assertions;
import com.tellenix.util.CountryUtil;
import com.tellenix.util.PasswordConfirmationAlert;
import com.tellenix.util.UFIDUtil;
import com.tellenix.util.UIUtil;
import com.tellenix.util.UserUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings("unchecked")
public class TransactionConfirmationAlert extends PasswordConfirmationAlert {

    /**
     * The same transaction object held in the "transactions" table; promo redemption edits it in
     * place, and submitPassword copies it so the password never lands in it.
     */
    private JSONObject tx;
    private Context currentContext;
    /**
     * Local id of the transaction row, later given the server id and passed on when the card must
     * be updated.
     */
    private DB.ClientID transactionCID;
    private MixpanelTracker tracker;
    /**
     * Optional listeners set through the chained setters below; each is called with true only when
     * the matching outcome happens.
     */
    private DB.SyncCallback successCallback;
    private DB.SyncCallback cancelCallback;

    public TransactionConfirmationAlert(final Activity activity, MixpanelTracker tracker, DB db,
                                        DB.ClientID transactionCID) {
        // The parent sets up `view` and `currentActivity` during this call, so both are ready for
        // the lines that follow.
        super(db, activity, tracker, R.layout.confirm_transaction, "Confirm Transaction", "send");
        this.transactionCID = transactionCID;
        this.currentContext = currentActivity;
        DB.Table transactions = db.tableWithName("transactions");
        // `tx` must be loaded before setupTransactionUI, which reads every field it shows from it.
        this.tx = transactions.get(transactionCID);
        setupTransactionUI();
        // The listener only runs on a tap, after the constructor has finished and `tracker` is
        // set.
        view.findViewById(R.id.btn_promo_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPromoCode();
            }
        });
        this.tracker = tracker;
        tracker.track("reached confirm transaction");
    }

    /**
     * Uses the formatter of the country whose currency matches, and falls back to the default
     * locale's DecimalFormat when no country is found.
     */
    private String formatAmount(double amount, String currency) {
        CountryUtil.Country country = CountryUtil.countryWithCurrency(db, currency);
        if (country != null) {
            return country.getAmountFormatter().format(amount);
        } else {
            return new DecimalFormat().format(amount);
        }
    }

    /**
     * Rebuilds every field from the current `tx`, so calling it again after a promo is redeemed
     * shows the new receive amount and credit.
     */
    private void setupTransactionUI() {
        long rid = JsonUtil.getLong(tx, "r_id", -1);
        long pid = JsonUtil.getLong(tx, "p_id", -1);
        // A missing promos_value defaults to -1, so a transfer without one counts as having no
        // credit.
        Double promosVal = JsonUtil.getDouble(tx, "promos_value", -1.0);
        boolean hasCredit = promosVal > 0;
        DB.Table recipients = db.tableWithName("recipients");
        JSONObject recipientJson = recipients.get(rid);

        if (hasCredit) {
            TextView creditAmount = (TextView) view.findViewById(R.id.confirm_credit);
            // For example, promos_value 5.0 is shown as "+ $5.00".
            creditAmount.setText(String.format("+ $%.2f", promosVal));
            view.findViewById(R.id.confirm_credit).setVisibility(View.VISIBLE);
            view.findViewById(R.id.confirm_credit_label).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.confirm_credit).setVisibility(View.GONE);
            view.findViewById(R.id.confirm_credit_label).setVisibility(View.GONE);
        }

        String name = JsonUtil.getString(recipientJson, "name", "");
        String detail;
        String method = JsonUtil.getString(recipientJson, "money_type", "");
        if (method.equals("bank")) {
            CountryUtil.Bank bank = CountryUtil.getBankById(db, JsonUtil.getString(recipientJson, "bank_code", ""));
            // Strips the bullet characters from the masked account number and keeps the visible
            // digits, for example "••••1234" becomes "1234".
            String account = JsonUtil.getString(recipientJson, "bank_account_censored", "").replaceAll("•", "");
            detail = bank.getShortName() + " " + account;
        } else {
            String mobile = JsonUtil.getString(recipientJson, "mobile", "");
            // The first four characters of the mobile number are used as the dialling prefix that
            // picks the country for formatting.
            String pfx = mobile.substring(0, 4);
            CountryUtil.Country country = CountryUtil.countryWithPfx(db, pfx);
            detail = PhoneFormatter.format(mobile, country.getIso2());
        }

        String sendAmount = formatAmount(JsonUtil.getDouble(tx, "send_amount", 0.0),
                JsonUtil.getString(tx, "send_currency", ""));
        String receiveAmount = formatAmount(JsonUtil.getDouble(tx, "receive_amount", 0.0),
                JsonUtil.getString(tx, "receive_currency", ""));
        ((TextView) view.findViewById(R.id.recipient_name)).setText(name);
        ((TextView) view.findViewById(R.id.recipient_detail)).setText(detail);
        ((TextView) view.findViewById(R.id.confirm_send)).setText(sendAmount);
        ((TextView) view.findViewById(R.id.confirm_receive)).setText(receiveAmount);

        // A missing p_id defaults to -1, which hides the pay-with row.
        if (pid >= 0L) {
            DB.Table payment = db.tableWithName("paymentmethods");
            JSONObject card = payment.get(pid);
            String last4 = JsonUtil.getString(card, "last4", "");
            ((TextView) view.findViewById(R.id.confirm_paywith)).setText("••••" + last4);
            view.findViewById(R.id.paywith_layout).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.paywith_layout).setVisibility(View.GONE);
        }

        CountryUtil.Country receivingCountry = CountryUtil.countryWithCurrency(db,
                JsonUtil.getString(tx, "receive_currency", ""));
        Boolean showPromoBtnForTransaction = (Boolean) receivingCountry.getJson().get("show_promo_btn_for_transaction");
        Boolean showPromoBtnAllTransactions = JsonUtil.getBoolean(db.tableWithName("srvdata").one(), "show_promo_btn");
        // A setting on the receiving country takes priority, and the global server flag is used
        // only when the country does not set it.
        if (showPromoBtnForTransaction == null) {
            showPromoBtnForTransaction = showPromoBtnAllTransactions;
        }

        // The promo button appears only when promos are enabled, no credit is on this transfer yet
        // and the user is allowed to see the option; after a redemption hasCredit becomes true and
        // the button hides.
        boolean shouldShowPromoButton = showPromoBtnForTransaction && !hasCredit
                && UserUtils.userSeesPromoCodeOption(db);
        view.findViewById(R.id.btn_promo_code).setVisibility(
                shouldShowPromoButton ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void cancel() {
        // The parent's cancel runs first, then the optional cancel listener is told about it.
        super.cancel();
        if (cancelCallback != null) {
            cancelCallback.run(true, null, null);
        }
    }

    private void addPromoCode() {
        AlertDialog promoDialog = TransactionUtil.buildPromoCodeDialog(currentContext,
                "Your credit will be applied to this money transfer.", new TransactionUtil.PromoCodeDialogListener() {
                    @Override
                    public void onSubmit(EditText codeInput) {
                        // The text is read when Done is tapped, not when the dialog is built.
                        submitPromoCode(codeInput.getText().toString());
                    }
                });
        promoDialog.show();
    }

    private void submitPromoCode(String typedCode) {
        tracker.track("attempted to redeem a promo code");
        final DB.Table promos = db.tableWithName("promotions");
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", typedCode);
        // Sends the typed code to the server for redemption; the reply runs on the activity
        // through UICallback.
        Call promoCall = db.getDBClient().newCall("POST", "/a/redeem_promocode", params);
        promoCall.enqueue(new UICallback.Builder().activity(currentActivity).callback(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) { }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                tracker.track("redeemed a promo code");

                JSONObject json = (JSONObject) JSONValue.parse(response.body().string());
                JSONObject result = (JSONObject) json.get("result");
                long promo_id = JsonUtil.getLong(result, "promo_id", 0);
                // Stores the server's promo record as a new local row.
                DB.ClientID cid = promos.create(new JSONObject());
                promos.update(cid, result);
                promos.update(cid, promo_id);

                BigDecimal amount = JsonUtil.getBigDecimal(result, "amount", 0.00);
                // Missing fields default to zero, so a transfer without an exchange rate gains no
                // receive amount from the credit.
                BigDecimal rate = JsonUtil.getBigDecimal(tx, "exchange_rate", 0.00);
                BigDecimal receiveAmount = JsonUtil.getBigDecimal(tx, "receive_amount", 0.00);
                BigDecimal promosValue = JsonUtil.getBigDecimal(tx, "promos_value", 0.00);
                JSONArray promosApplied = (JSONArray)tx.get("promos_applied");

                CountryUtil.Country receiving = CountryUtil.countryWithCurrency(db,
                        JsonUtil.getString(tx, "receive_currency", ""));

                // The credit is in the send currency and is converted at the transfer's rate, then
                // truncated to the receiving currency's scale; for example 1000 + 5 × 20.537 =
                // 1102.685 becomes 1102.68 at scale 2.
                BigDecimal newReceiveAmount = receiveAmount.add(amount.multiply(rate))
                        .setScale(receiving.getCurrencyQuantScale(), BigDecimal.ROUND_DOWN);
                BigDecimal newPromoValue = promosValue.add(amount);

                // The applied-promo list is cloned and extended, then put back in place of the old
                // one.
                JSONArray newPromosApplied = (JSONArray) promosApplied.clone();
                newPromosApplied.add(Long.valueOf(promo_id));

                tx.put("receive_amount", newReceiveAmount.toString());
                tx.put("promos_value", newPromoValue.toString());
                tx.put("promos_applied", newPromosApplied);

                // Skips updating the UI when the activity has stopped running, though `tx` has
                // already been updated.
                if (UIUtil.isRunning(currentActivity)) {
                    setupTransactionUI();

                    new AlertDialog.Builder(currentActivity)
                            .setTitle("Success!")
                            .setMessage("You'll get a $" + result.get("amount") +
                                    " credit on your next transaction.")
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }).build());
    }

    /**
     * Sends a copy of `tx` with the typed password added, so the stored transaction keeps no
     * password.
     */
    @Override
    protected void submitPassword() {
        tracker.track("send: submitted password");
        JSONObject jsonCopy = new JSONObject(tx);
        jsonCopy.put("password", getTypedPassword());
        submitTransaction(jsonCopy);
    }

    /**
     * Both setters return this so they can be chained onto the constructor.
     */
    public TransactionConfirmationAlert setSuccessCallback(DB.SyncCallback successCallback) {
        this.successCallback = successCallback;
        return this;
    }

    public TransactionConfirmationAlert setCancelCallback(DB.SyncCallback cancel) {
        this.cancelCallback = cancel;
        return this;
    }

    private void submitTransaction(final JSONObject jsonCopy) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("object", jsonCopy.toString());
        // The builder is set not to handle standard user errors; this callback parses and shows
        // them itself in the else branch.
        db.getDBClient().newCall("POST", "t/transactions", params).enqueue(new UICallback.Builder().activity(currentActivity)
                .handlesStandardUserError(false)
                .callback(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyText = response.body().string();
                JSONObject root = (JSONObject)JSONValue.parse(bodyText);
                JSONObject data = JsonUtil.getObject(root, "result");
                long sid = JsonUtil.getLong(data, "tx_id", -1L);
                // A transfer counts as accepted only when the status is 200 and the reply has a
                // non-negative tx_id; anything else goes to the error branch.
                if (response.code() == 200 &&  sid >= 0L) {
                    String rcpCurrency = JsonUtil.getString(jsonCopy, "receive_currency", "");
                    // Fails at once if the receiving currency maps to no country.
                    CountryUtil.Country destCountry = Assertions.checkNotNull(CountryUtil.countryWithCurrency(db, rcpCurrency));
                    FacebookLogger.FACEBOOK_LOGGER.logSentTransactionEvent(destCountry.getIso2());
                    tracker.track("completed a transaction");
                    tracker.trackCharge(JsonUtil.getDouble(jsonCopy, "send_amount", 0.0));
                    DB.Table transactions = db.tableWithName("transactions");
                    // Links the local row to the server's transaction id.
                    transactions.update(transactionCID, sid);
                    // The credit on this transfer is now used, so the next one is built without it.
                    JSONObject used = new JSONObject();
                    used.put("tx_id", sid);
                    // Each promo id sent with the transfer gets this tx_id, which makes
                    // getPromoSum leave it out of the unused-credit total.
                    for (Object promoId : (JSONArray) jsonCopy.get("promos_applied"))
                        db.tableWithName("promotions").update(((Number) promoId).longValue(), used);

                    long localTXID = UFIDUtil.longValue("T" + sid);
                    // Creates a local placeholder that shows "Sending... " until the real
                    // transaction arrives; its id is passed to the composer below.
                    TXData.createLocalTx(db, localTXID, new Date(), null, null, "Sending... ", "", true, false);

                    Intent intent = new Intent(currentContext, ComposerActivity.class);
                    // If ComposerActivity is already in the task, the activities above it are
                    // closed rather than a new copy being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("txDone", true);
                    intent.putExtra("WAITING_FOR_TX", localTXID);
                    currentContext.startActivity(intent);
                    if (successCallback != null) {
                        successCallback.run(true, null, null);
                    }
                } else {
                    // Any failure reply is read as a standard user error, and its message is shown
                    // to the user.
                    StandardUserError ex = DBClient.OBJECT_MAPPER.readValue(bodyText, StandardUserError.class);
                    if (response.code() == 481) { // Payment details need update
                        new AlertDialog.Builder(currentActivity)
                                .setTitle("Update Payment Info")
                                .setMessage(ex.message)
                                .setNeutralButton("Cancel", null)
                                .setPositiveButton("Update Card", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DB.Table table = db.tableWithName("transactions");
                                        // Reads the stored row here, at tap time, to get the
                                        // payment method to replace.
                                        JSONObject tx = table.get(transactionCID);
                                        Intent intent = new Intent(currentContext, PaymentMethodActivity.class);
                                        intent.putExtra("transactionCID", transactionCID);
                                        intent.putExtra("paymentMethodID", longValue(tx.get("p_id")));
                                        // Asks the payment screen to clear the saved card details
                                        // and links its result to this transaction.
                                        intent.putExtra("clearCC", true);
                                        currentContext.startActivity(intent);
                                    }
                                }).show();
                        tracker.track("send: saw payment card error message", "message", ex.message);
                    } else {
                        handleError(response.code(), ex);
                    }
                }
            }
        }).build());
    }

    /**
     * Accepts any boxed number, for example Long or Double, and drops a fractional part.
     */
    private long longValue(Object value) {
        return ((Number)value).longValue();
    } 

    @Override
    protected String getPasswordResetSource() {
        return "send/reset";
    }
}
