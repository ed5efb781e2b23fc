/*
 * Edits one recipient record from the local "recipients" table, either as a bank recipient or as a
 * mobile-money recipient, chosen by the record's money_type or an intent flag. onCreate picks the
 * layout, registers each form field with a ValidationManager, applies the country (which clears
 * every country-dependent input) and only then refills the fields from the record. onNext writes
 * the form into the local table, reloads the row, attaches the full account number when it was
 * retyped, and saves it through the table with a callback that links the returned r_id to the
 * transaction and finishes. The current country code lives in countryIso2 and is carried across
 * recreation by onSaveInstanceState.
 */
package com.tellenix.remit.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.mychime.waveremit.app.R;
import com.tellenix.activities.WaveActivity;
import com.tellenix.db.DB;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.remit.util.AutoCompleteChooserView;
import com.tellenix.remit.util.ChooserView;
import com.tellenix.remit.util.CountryPhoneInputView;
import com.tellenix.remit.util.CountryPickerDialog;
import com.tellenix.remit.util.DialogChooserView;
import com.tellenix.remit.util.RemitValidation;
import com.tellenix.util.Assertions;
import com.tellenix.util.CountryUtil;
import com.tellenix.util.UIUtil;
import com.tellenix.util.validation.EditTextValidationBehaviour;
import com.tellenix.util.validation.FieldCheckers;
import com.tellenix.util.validation.ValidationManager;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RecipientActivity extends WaveActivity {

    /**
     * Collects every field validator; created against the next button before any setup method
     * registers fields.
     */
    ValidationManager vm;

    EditText nameInput;
    CountryPhoneInputView phoneInput;
    CountryPhoneInputView confirmPhoneInput;

    /**
     * Decides which layout is inflated, so only one group of view fields is ever assigned: the
     * bank fields stay null for a mobile recipient and the phone inputs stay null for a bank
     * recipient.
     */
    private boolean isBankRecipient;
    /**
     * One-way switch: only switchToSecondStageFooter sets it, and nothing sets it back to false.
     */
    private boolean useFooterSecondStage = false;
    /**
     * When non-null, this client ID is used to load, update and save the record in preference to
     * recipientID.
     */
    private DB.ClientID recipientCID;
    private DB.ClientID transactionCID;
    /**
     * Null until setCountryByIso2AndResetState runs; rebindFooter and usesSecondStageFooter read
     * it.
     */
    private String countryIso2;
    EditText accountNumber;
    EditText accountNumberConfirm;
    /**
     * Kept as a field so a country change can reset the account-number validator.
     */
    EditTextValidationBehaviour bankAccountNumberValidator;
    /**
     * Points at whichever of the two bank widgets setBankOptions made visible; both validators and
     * promptToChooseBank read through it.
     */
    ChooserView<CountryUtil.Bank> bankChooserView;
    /**
     * Censored account number of the stored record. While non-null, an empty or unchanged account
     * field is accepted as keeping the existing account; setCurrentBank clears it.
     */
    private String prevAccountNumber;
    /**
     * Defaults to -1 when the intent carries no recipientID.
     */
    private int recipientID;
    private DB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        db = getApp().getDB();

        transactionCID = getIntent().getParcelableExtra("transactionCID");
        recipientCID = getIntent().getParcelableExtra("recipientCID");
        recipientID = getIntent().getIntExtra("recipientID", -1);

        DB.Table recipientsTable = db.tableWithName("recipients");
        JSONObject recipient;

        // The client ID takes precedence; the numeric ID is only used when no client ID was
        // passed.
        if (recipientCID != null)
            recipient = recipientsTable.get(recipientCID);
        else
            recipient = recipientsTable.get(recipientID);

        // A stored money_type overrides the intent flag, so an existing record always opens with
        // the layout of its own type.
        if (recipient.containsKey("money_type"))
            isBankRecipient = (recipient.get("money_type").equals("bank"));
        else
            isBankRecipient = getIntent().getBooleanExtra("isBankRecipient", false);

        // Must run before any findViewById call below, since the view IDs come from this layout.
        setContentView(isBankRecipient ? R.layout.activity_bank_recipient : R.layout.activity_mobile_recipient);

        // Built before the setup methods, because they register their fields with it.
        vm = new ValidationManager(this, R.id.next_button);
        nameInput = (EditText) findViewById(R.id.name);

        // View setup has to precede the country reset, which writes into these views and requests
        // focus on nameInput.
        if (isBankRecipient)
            setupBankViews();
        else
            setupMobileViews();

        // A country saved by onSaveInstanceState wins over the intent's. With neither, countryIso2
        // stays null and no reset happens.
        String countryIso2 = savedInstanceState != null ? savedInstanceState.getString("countryIso2") : getIntent().getStringExtra("countryIso2");
        if (!TextUtils.isEmpty(countryIso2))
            setCountryByIso2AndResetState(countryIso2);

        // Country has been reset, so re-populate the form fields that it kicked off
        if (isBankRecipient)
            populateBankData(recipient);
        else
            populateMobileData(recipient);

        // A stored name makes this an edit; otherwise the intent's partial name, or an empty
        // string, is the starting text.
        if (recipient.containsKey("name")) {
            Log.d("RecipientActivity", "using name from found recipient: " + recipient.get("name"));
            nameInput.setText(JsonUtil.getString(recipient, "name", ""));
        }
        else {
            Log.d("RecipientActivity", "using partial name: " + getIntent().getStringExtra("partialName"));
            String partialName = getIntent().getStringExtra("partialName");
            if (partialName == null)
                partialName = "";

            nameInput.setText(partialName);
        }
        // Places the cursor after any prefilled text.
        nameInput.setSelection(nameInput.getText().length());
        String titleAction = recipient.containsKey("name") ? "Edit" : "New";

        setTitle(titleAction + " " + (isBankRecipient ? "Bank" : "Mobile") + " Recipient");

        // With the noNameMatch extra set, the name error is shown even while the field has focus.
        vm.addTextField(R.id.name, R.id.name_error_message, new FieldCheckers.NameValidator("Please enter your recipient's full name") {
            @Override
            public boolean shouldDisplayErrorAlthoughFocused(String value) {
                return getIntent().getBooleanExtra("noNameMatch", false);
            }
        });
    }

    /**
     * A stored number that fails to parse is ignored, leaving the phone input as the country reset
     * left it.
     */
    private void populateMobileData(JSONObject r) {
        String mobile = JsonUtil.getString(r, "mobile", null);

        if (mobile != null) {
            try {
                phoneInput.setNumber(mobile, db);
            }
            catch (NumberParseException e) {}
        }
    }

    /**
     * Both phone inputs share one listener and one country list, so picking a country in either
     * resets the whole form and sets it on both inputs.
     */
    private void setupMobileViews() {
        phoneInput = (CountryPhoneInputView)findViewById(R.id.phone_input);
        confirmPhoneInput = (CountryPhoneInputView)findViewById(R.id.confirm_phone_input);
        phoneInput.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        confirmPhoneInput.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

        for (CountryPhoneInputView phoneInput : new CountryPhoneInputView[] { phoneInput, confirmPhoneInput }) {
            phoneInput.setCountryChangedListener(new CountryPhoneInputView.CountryChangedListener() {
                @Override
                public void onCountrySelected(String countryCode) {
                    RecipientActivity.this.setCountryByIso2AndResetState(countryCode);
                }
            });
            phoneInput.init(CountryUtil.getMobileMoneyRecipientCountries(db), false);
        }

        // Compares both inputs as parsed numbers; a parse failure in either one yields the
        // invalid-number message instead of a mismatch.
        final EditTextValidationBehaviour confirmPhoneInputValidation =
            new EditTextValidationBehaviour(vm, confirmPhoneInput.getEditText(),
                new EditTextValidationBehaviour.ValidationChecker() {

                    @Override
                    public String getErrorForValue(String value) {
                        try {
                            if (!confirmPhoneInput.getNumberAsString().equals(phoneInput.getNumberAsString()))
                                return "Phone numbers do not match";
                            return null;
                        } catch (NumberParseException e) {}
                        return "Please enter a valid phone number";
                    }

                    @Override
                    public boolean shouldDisplayErrorAlthoughFocused(String value) {
                        // Keeps the mismatch hidden while typing until the confirmation reaches
                        // the first field's length, e.g. 9 characters against 9.
                        return confirmPhoneInput.getEditText().getText().length() == phoneInput.getEditText().getText().length();
                    }
                }
            );
        vm.addField(confirmPhoneInputValidation, (TextView)findViewById(R.id.confirm_mobile_error_message));

        // When the first number becomes valid, the confirmation is revalidated because the number
        // it must match may have changed under it.
        vm.addTextField(phoneInput.getEditText().getId(), R.id.mobile_error_message,
            new RemitValidation.PhoneValidator(phoneInput) {
                @Override
                public void onBecomeValid(String number) {
                    confirmPhoneInputValidation.revalidate();
                    // Only the first transition reveals the confirmation row and moves focus
                    // there; later valid edits leave focus alone.
                    if (confirmPhoneInput.getVisibility() != View.VISIBLE) {
                        confirmPhoneInput.getEditText().requestFocus();
                        confirmPhoneInput.setVisibility(View.VISIBLE);
                        findViewById(R.id.confirm_mobile_label).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean onActionNext() {
                    confirmPhoneInput.getEditText().requestFocus();
                    return true;
                }
            }
        );
    }

    /**
     * A stored bank code selects the bank, and the censored number is put back into the account
     * field.
     */
    private void populateBankData(JSONObject r) {
        if (r.containsKey("bank_code")) {
            CountryUtil.Bank bank = CountryUtil.getBankById(db, JsonUtil.getString(r, "bank_code", ""));
            bankChooserView.setValue(bank);
        }
        // Read after the bank is set because a bank change routed through
        // changeBankAndResetAccountNo and setCurrentBank clears both the account text and
        // prevAccountNumber.
        prevAccountNumber = JsonUtil.getString(r, "bank_account_censored", null);

        if (prevAccountNumber != null)
            accountNumber.setText(prevAccountNumber.toString());
    }

    /**
     * Both bank widgets exist in the layout; the dialog chooser is the default until
     * setBankOptions picks one by list size. Either widget's selection goes through
     * changeBankAndResetAccountNo.
     */
    private void setupBankViews() {
        accountNumber = (EditText) findViewById(R.id.account_num);
        accountNumberConfirm = (EditText) findViewById(R.id.account_confirm_num);

        final DialogChooserView<CountryUtil.Bank> bankChooser = (DialogChooserView<CountryUtil.Bank>) findViewById(R.id.bank_code_chooser);
        final AutoCompleteChooserView<CountryUtil.Bank> bankCompleter = (AutoCompleteChooserView<CountryUtil.Bank>) findViewById(R.id.bank_code_completion);

        bankChooserView = bankChooser;
        bankChooser.setDialogTitle(R.string.label_select_bank);
        // The dialog chooser shows a placeholder until a bank is chosen, the short name once
        // selected, and full names in its list.
        bankChooser.setAdapter(new DialogChooserView.OptionAdapter<CountryUtil.Bank>() {

            @Override
            public View createPlaceholder(ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.view_select_bank, parent, false);
            }

            @Override
            public View createSelectedItemView(ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.view_bank_chooser_selected, parent, false);
            }

            @Override
            public void bindSelectedItemView(CountryUtil.Bank bank, View view) {
                ((TextView)view).setText(bank.getShortName());
            }

            @Override
            public View createListItemView(ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.item_list_bankname, parent, false);
            }

            @Override
            public void bindListItemView(CountryUtil.Bank bank, View view) {
                ((TextView)view).setText(bank.getName());
            }

        });
        bankChooser.addValueChangedListener(new ChooserView.ValueChangedListener<CountryUtil.Bank>() {
            @Override
            public void onValueChanged(CountryUtil.Bank bank) {
                changeBankAndResetAccountNo(bank);
            }
        });

        bankCompleter.addValueChangedListener(new ChooserView.ValueChangedListener<CountryUtil.Bank>() {
            @Override
            public void onValueChanged(CountryUtil.Bank bank) {
                changeBankAndResetAccountNo(bank);
            }
        });
        bankCompleter.setHint(R.string.search_for_bank);
        bankCompleter.setAdapter(new AutoCompleteChooserView.OptionAdapter<CountryUtil.Bank>() {

            @Override
            public View createSelectedItemView(ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.view_bank_completion_selected, parent, false);
            }

            @Override
            public void bindSelectedItemView(CountryUtil.Bank bank, View view) {
                ((TextView)view).setText(bank.getShortName());
            }

            @Override
            public View createListItemView(ViewGroup parent) {
                return LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            @Override
            public void bindListItemView(CountryUtil.Bank bank, View view) {
                ((TextView)view).setText(bank.getName());
            }

            // The leading space limits matches to the start of a word: "bank" becomes " bank",
            // which is found in " first bank", while "ank" becomes " ank", which is not.
            @Override
            public boolean textInputMatchesItem(CountryUtil.Bank bank, String inputText) {
                inputText = " " + inputText.toLowerCase();
                return (" " + bank.getShortName().toLowerCase()).contains(inputText) ||
                        (" " + bank.getName().toLowerCase()).contains(inputText);
            }

        });

        // Checks run in order: a bank must be chosen, an unchanged censored number passes, then
        // the bank's fixed length, then a seven-digit minimum.
        bankAccountNumberValidator = new EditTextValidationBehaviour(vm, accountNumber,
                new EditTextValidationBehaviour.ValidationChecker() {
                    @Override
                    public boolean shouldDisplayErrorAlthoughFocused(String value) {
                        return bankChooserView.getValue() == null;
                    }

                    @Override
                    public String getErrorForValue(String value) {
                        CountryUtil.Bank bank = bankChooserView.getValue();
                        if (bank == null) {
                            return "Please select a bank";
                        }

                        // Special case for editing - if user has not changed the censored number, accept it.
                        if (prevAccountNumber != null && (value.equals("") || value.equals(prevAccountNumber))) {
                            return null;
                        }

                        // With a bank length of 10 and 8 digits typed, this returns the "must be
                        // 10 digits" message. Longer input is blocked by the length filter from
                        // setCurrentBank.
                        if (bank.getNumberLength() != null && value.length() < bank.getNumberLength())
                            return bank.getShortName() + " numbers must be " + bank.getNumberLength().toString() + " digits";

                        // Also applies to banks with no fixed length, e.g. 6 digits gives "Not
                        // enough digits".
                        if (value.length() < 7) {
                            return "Not enough digits";
                        }
                        return null;
                    }

                    // The confirmation row is hidden only when editing and the field is empty,
                    // which means the existing account is kept. Its text is cleared only when its
                    // visibility actually changes.
                    @Override
                    public void onBecomeValid(String value) {
                        CountryUtil.Bank bank = Assertions.checkNotNull(bankChooserView.getValue());

                        int visibility = prevAccountNumber == null || !value.equals("") ? View.VISIBLE : View.GONE;

                        findViewById(R.id.account_confirm_num_label).setVisibility(visibility);
                        if (accountNumberConfirm.getVisibility() != visibility) {
                            accountNumberConfirm.setVisibility(visibility);
                            accountNumberConfirm.setText("");
                        }
                        // Focus jumps to the confirmation only for banks with a fixed length,
                        // where a valid value means the number is complete.
                        if (visibility == View.VISIBLE && bank.getNumberLength() != null)
                            accountNumberConfirm.requestFocus();
                    }

                    // Entering the field with no bank opens the chooser; entering while it shows
                    // the censored number clears it for retyping; leaving it empty restores the
                    // censored number.
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            if (bankChooserView.getValue() == null)
                                promptToChooseBank();
                            else if (accountNumber.getText().toString().equals(prevAccountNumber)) {
                                accountNumber.setText("");
                            }
                        }
                        else if (accountNumber.getText().length() == 0 && prevAccountNumber != null) {
                            accountNumber.setText(prevAccountNumber);
                        }
                    }
                }
        );
        vm.addField(bankAccountNumberValidator, (TextView) findViewById(R.id.account_num_error_message));

        // An empty confirmation is accepted while the account field still holds the censored
        // number; otherwise the two texts must match exactly.
        final EditTextValidationBehaviour confirmValidator =
                new EditTextValidationBehaviour(vm, accountNumberConfirm,
                        new EditTextValidationBehaviour.ValidationChecker() {
                            @Override
                            public String getErrorForValue(String value) {
                                if (accountNumber.getText().toString().equals(prevAccountNumber) &&
                                        value.length() == 0) {
                                    return null;
                                }
                                if (!value.equals(accountNumber.getText().toString()))
                                    return "Account numbers do not match";
                                return null;
                            }

                            @Override
                            public boolean shouldDisplayErrorAlthoughFocused(String value) {
                                // Shows a mismatch while focused only once the confirmation is at
                                // least as long as the account number.
                                return value.length() >= accountNumber.getText().toString().length();
                            }

                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                // Runs on any focus change of the confirmation field, gaining or
                                // losing focus.
                                if (usesSecondStageFooter())
                                    switchToSecondStageFooter();
                            }
                        }
                );
        vm.addField(confirmValidator, (TextView) findViewById(R.id.account_confirm_error_message));

        // The confirmation is checked against the account text, so every edit of the account field
        // revalidates it.
        accountNumber.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {confirmValidator.revalidate();}
        });
    }

    /**
     * The second-stage footer applies only to bank recipients whose country code is "ke".
     */
    private boolean usesSecondStageFooter() {
        return this.isBankRecipient && "ke".equals(this.countryIso2);
    }

    /**
     * Clears both account fields before the new bank is applied; a null selection only clears
     * them. Requesting focus can trigger the account field's focus handler.
     */
    private void changeBankAndResetAccountNo(CountryUtil.Bank selectedBank) {
        accountNumber.setText("");
        accountNumberConfirm.setText("");
        accountNumber.requestFocus();
        if (selectedBank != null)
            setCurrentBank(selectedBank);
    }

    /**
     * Only the country is saved; onCreate reads it back before falling back to the intent's value.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("countryIso2", countryIso2);
    }

    // Save the recipient to the local db. Does not call API.
    private void saveRecipientLocally() {
        // Builds a fresh object holding only the form fields, with search_name blanked, and writes
        // it over the local row.
        JSONObject r = new JSONObject();
        r.put("name", nameInput.getText().toString());
        r.put("search_name", "");
        if (isBankRecipient) {
            r.put("money_type", "bank");
            String bankAccount = accountNumber.getText().toString();
            // Keeps only the last four characters behind bullets: "1234567890" becomes "•••7890".
            // An unchanged censored value maps to itself, since "•••7890" also ends in "7890".
            r.put("bank_account_censored", "•••" + bankAccount.substring(bankAccount.length() - 4));
            r.put("bank_code", Assertions.checkNotNull(bankChooserView.getValue()).getID());
            r.put("bank_country_iso2", countryIso2);
        }
        else {
            r.put("money_type", "mobile");
            // A number that fails to parse is stored as null.
            String phoneNumber = null;
            try {
                phoneNumber = phoneInput.getNumberAsString();
            }
            catch (NumberParseException e) {}
            r.put("mobile", phoneNumber);
        }

        if (recipientCID != null)
            db.tableWithName("recipients").update(recipientCID, r);
        else
            db.tableWithName("recipients").update(recipientID, r);
    }


    /**
     * Bank recipients pick from the bank countries in a dialog with the current country selected;
     * mobile recipients use the phone input's own selector, which reports back through the country
     * listener.
     */
    public void onChangeCountry(View view) {
        if (isBankRecipient) {
            final List<CountryUtil.Country> bankCountries = CountryUtil.getBankRecipientCountries(db);
            CountryPickerDialog.buildCountryPickerDialog(this, bankCountries, countryIso2, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setCountryByIso2AndResetState(bankCountries.get(which).getIso2());
                }
            }).show();
        }
        else
            phoneInput.showSelector();
    }

    /**
     * Adapts both account fields to the bank: with a length of 10 the hint becomes "1234567890"
     * and input is limited to 10 characters of digits or "•", so a censored value still passes the
     * filter. With no fixed length the hint is the full 15-digit example and the empty filter
     * array drops any earlier restriction.
     */
    public void setCurrentBank(CountryUtil.Bank bank) {
        String example = "123456789012345";
        InputFilter[] filters = {};
        if (bank.getNumberLength() != null) {
            example = example.substring(0, bank.getNumberLength());
            filters = new InputFilter[] {
                    DigitsKeyListener.getInstance("0123456789•"), new InputFilter.LengthFilter(bank.getNumberLength())
            };
        }

        for (EditText et : new EditText[] { accountNumber, accountNumberConfirm }) {
            et.setHint(example);
            et.setFilters(filters);
        }

        // A different bank makes the stored censored number meaningless, so empty or unchanged
        // input is no longer accepted.
        prevAccountNumber = null;
    }

    /**
     * Saves locally first, then reloads the stored row, so the object sent to the server is the
     * merged local record.
     */
    public void onNext(View view) {
        if (isBankRecipient) {
            // Losing focus runs the account field's focus handler, which restores the censored
            // number into an empty field, so the save below sees that text.
            accountNumber.clearFocus();
        }
        saveRecipientLocally();
        final DB.Table recipientsTable = db.tableWithName("recipients");
        JSONObject r;
        if (recipientCID != null)
            r = recipientsTable.get(recipientCID);
        else
            r = recipientsTable.get(recipientID);

        // The censored string is never sent; the full number is added only when it differs from
        // the censored one, so an unchanged account carries no number at all.
        if (isBankRecipient) {
            r.remove("bank_account_censored");
            String accountNumberString = accountNumber.getText().toString();
            if (!accountNumberString.equals(prevAccountNumber))
                r.put("bank_account_number", accountNumberString);
        }

        // Shown with a custom layout and dismissed in the save callback.
        final ProgressDialog progress = ProgressDialog.show(this, null, null);
        progress.setContentView(R.layout.progress_dialog);
        progress.show();

        recipientsTable.save(r, new DB.SyncCallback() {
            @Override
            public void run(boolean success, JSONObject data, String errorMsg) {
                // The callback can arrive after the activity has finished, so the dialog is
                // dismissed, and an error alert shown, only while it is running.
                if (UIUtil.isRunning(RecipientActivity.this))
                    progress.dismiss();

                // The server's r_id is read from data.result.
                if (success) {
                    Number recipientIdNumber = (Number)((JSONObject) data.get("result")).get("r_id");

                    // A client-ID record gets the server r_id through the table's update and
                    // counts as a new recipient; a record opened by numeric ID counts as an edit
                    // and shows a toast.
                    if (recipientCID != null) {
                        recipientsTable.update(recipientCID, recipientIdNumber.intValue());
                        getTracker().track("saved new recipient");
                    } else {
                        getTracker().track("saved edited recipient");
                        Toast toast = Toast.makeText(RecipientActivity.this, "Contact info updated", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                    // Points the transaction at the saved recipient before returning RESULT_OK.
                    JSONObject u = new JSONObject();
                    u.put("r_id", recipientIdNumber);

                    db.tableWithName("transactions").update(transactionCID, u);
                    setResult(RESULT_OK);
                    finish();
                }
                else if (UIUtil.isRunning(RecipientActivity.this)) {
                    // Server-supplied validation errors are keyed by the error string, each entry
                    // holding a title at index 0 and a message at index 1. An unknown key falls
                    // back to the raw message, or to a connection message when it is null or
                    // empty.
                    JSONObject errorsObj = (JSONObject) db.tableWithName("srvdata").one().get("validation_errors");
                    JSONArray error = (JSONArray)errorsObj.get(errorMsg);
                    final String msg;

                    if (error == null) {
                        if (errorMsg == null || errorMsg.length() == 0)
                            msg = "Unable to contact the server. Please check your internet connection.";
                        else
                            msg = errorMsg;

                        new AlertDialog.Builder(RecipientActivity.this)
                                .setTitle("Error")
                                .setMessage(msg)
                                .setNeutralButton("OK", null)
                                .show();
                    } else {
                        String title = (String)error.get(0);
                        msg = (String)error.get(1);

                        new AlertDialog.Builder(RecipientActivity.this)
                                .setTitle(title)
                                .setMessage(msg)
                                .setNeutralButton("OK", null)
                                .show();
                    }
                    Log.e("RecipientActivity", "Error saving recipient - " + errorMsg);
                }

            }
        });

    }

    /**
     * Discards an unsynced record before closing.
     */
    @Override
    public void onBackPressed() {
        discard();
        finish();
    }

    /**
     * The settings item is consumed with no action; the home button discards like back and then
     * navigates up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            discard();
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applying a country empties every country-dependent input: for banks the account fields, the
     * confirmation row, the validator state, the bank list and the selection; for mobile it sets
     * the country on both inputs and hides the confirmation. The footer is rebound because its
     * text comes from the country.
     */
    private void setCountryByIso2AndResetState(String countryIso2) {
        this.countryIso2 = countryIso2;
        CountryUtil.Country country = CountryUtil.countryWithIso2(db, this.countryIso2);
        ((TextView)findViewById(R.id.country)).setText(country.getName());
        nameInput.requestFocus();
        nameInput.setSelection(nameInput.getText().length());
        if (isBankRecipient) {
            accountNumber.setText("");
            accountNumberConfirm.setText("");
            accountNumberConfirm.setVisibility(View.GONE);
            findViewById(R.id.account_confirm_num_label).setVisibility(View.GONE);
            bankAccountNumberValidator.reset();

            setBankOptions(CountryUtil.countryWithIso2(db, countryIso2).getBanks());
            bankChooserView.setValue(null);
        } else {
            phoneInput.setCountry(country);
            confirmPhoneInput.setVisibility(View.GONE);
            confirmPhoneInput.setCountry(country);
            findViewById(R.id.confirm_mobile_label).setVisibility(View.GONE);
        }
        rebindFooter();
    }

    /**
     * Up to 10 banks use the dialog chooser and 11 or more the autocomplete, e.g. 10 gives the
     * dialog and 11 the search field. The chosen widget becomes bankChooserView so the validators
     * read the visible one.
     */
    private void setBankOptions(List<CountryUtil.Bank> banks) {
        final DialogChooserView<CountryUtil.Bank> bankChooser = (DialogChooserView<CountryUtil.Bank>) findViewById(R.id.bank_code_chooser);
        final AutoCompleteChooserView<CountryUtil.Bank> bankCompleter = (AutoCompleteChooserView<CountryUtil.Bank>) findViewById(R.id.bank_code_completion);

        if (banks.size() <= 10) {
            bankChooser.setVisibility(View.VISIBLE);
            bankCompleter.setVisibility(View.GONE);
            findViewById(R.id.bank_label_chooser).setVisibility(View.VISIBLE);
            findViewById(R.id.bank_label_complete).setVisibility(View.GONE);
            bankChooserView = bankChooser;
        } else {
            bankChooser.setVisibility(View.GONE);
            findViewById(R.id.bank_label_chooser).setVisibility(View.GONE);
            bankCompleter.setVisibility(View.VISIBLE);
            findViewById(R.id.bank_label_complete).setVisibility(View.VISIBLE);
            bankChooserView = bankCompleter;
        }
        bankChooserView.setOptions(banks);
    }

    /**
     * Only the dialog chooser can be opened; with the autocomplete nothing is prompted.
     */
    private void promptToChooseBank() {
        if(bankChooserView instanceof DialogChooserView)
            ((DialogChooserView)bankChooserView).showChooser();
    }

    /**
     * Only the first call restyles the footer and scrolls to it.
     */
    private void switchToSecondStageFooter() {
        if (!useFooterSecondStage) {
            useFooterSecondStage = true;
            rebindFooter();
            UIUtil.scrollToBottomOfView(findViewById(R.id.lbl_footer));
        }
    }

    /**
     * Styles the footer by stage and by the noNameMatch extra, then reads its text from the
     * country's JSON under a key such as "bank_recip_footer_2". A missing key leaves the footer
     * empty.
     */
    private void rebindFooter() {
        final TextView footer = (TextView) findViewById(R.id.lbl_footer);
        if (useFooterSecondStage) {
            footer.setTextColor(Color.BLACK);
            footer.setTypeface(null, Typeface.BOLD);
            footer.setTextSize(14);
        } else {
            if (getIntent().getBooleanExtra("noNameMatch", false)) {
                footer.setTextColor(Color.RED);
                footer.setTypeface(null, Typeface.BOLD);
                footer.setTextSize(12);
            } else {
                footer.setTextColor(getResources().getColor(R.color.gray63));
                footer.setTypeface(null, Typeface.NORMAL);
                footer.setTextSize(12);
            }
        }

        String footerSuffix = useFooterSecondStage ? "_2" : "";
        String footerKey;
        if (isBankRecipient)
            footerKey = "bank_recip_footer" + footerSuffix;
        else
            footerKey = "recip_footer" + footerSuffix;
        footer.setText(JsonUtil.getString(CountryUtil.countryWithIso2(db, countryIso2).getJson(), footerKey, ""));
    }

    /**
     * Only a record with a client ID and no server ID is removed, so records opened by numeric ID
     * or already synced are kept.
     */
    private void discard() {
        if (recipientCID != null && recipientCID.serverID == null) {
            db.tableWithName("recipients").discard(recipientCID);
        }
    }
}
