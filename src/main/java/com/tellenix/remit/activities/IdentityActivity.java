/*
 * Collects identity details for a pending transaction, checks them as they are typed, and posts
 * them with the transaction to the server's save_id endpoint. The details are an official name
 * plus, depending on the payment method's country, an SSN, date of birth and gender. onCreate
 * reads the user, the transaction and its payment method from the local DB to choose which fields
 * are visible and which date pattern applies. onNext builds the request, and its callback merges
 * the returned user and then shows either the transaction confirmation or a prompt leading to the
 * ID photo screen. The userHasNoSSN flag is set from the no-SSN dialog, kept across recreation
 * through the saved state, and keeps the SSN out of the request.
 */
package com.tellenix.remit.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mychime.waveremit.app.R;
import com.tellenix.activities.WaveActivity;
import com.tellenix.api.StandardUserError;
import com.tellenix.db.DB;
import com.tellenix.db.DBClient;
import com.tellenix.db.UICallback;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.regexformatter.RegexWatcher;
import com.tellenix.remit.util.FacebookLogger;
import com.tellenix.remit.util.TransactionConfirmationAlert;
import com.tellenix.util.CountryUtil;
import com.tellenix.util.validation.FieldCheckers;
import com.tellenix.util.validation.ValidationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Screen for one transaction, found through the "transactionCID" Parcelable extra that is read
 * here and passed on to the photo and confirmation steps.
 */
public class IdentityActivity extends WaveActivity {
    /**
     * Used both as the SSN field's text listener and by the SSN validator, so formatting and
     * validation share one pattern.
     */
    private RegexWatcher ssnFormatWatcher;
    /**
     * Built in onCreate from the country's dob_format; onNext parses the typed date with it before
     * re-encoding it for the server.
     */
    private DateTimeFormatter dobFormatter;
    private RegexWatcher dobFormatWatcher;
    private RegexWatcher genderFormatWatcher;
    private ValidationManager validationManager;
    private DB db;
    /**
     * Transaction row for the intent's transactionCID; its JSON text is sent in tx_dict_json and
     * its p_id selects the payment method.
     */
    private JSONObject tx;
    /**
     * Country of the transaction's payment method, or "" when absent; it is lowercased both for
     * the country lookup and in the request.
     */
    String countryIso2;

    /**
     * Once true, the SSN input stays hidden and onNext leaves "ssn" out of the request.
     */
    private boolean userHasNoSSN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity);
        // Restoring the flag calls removeSSN before validationManager exists, which is why
        // removeSSN checks it for null.
        if (savedInstanceState != null) {
            userHasNoSSN = savedInstanceState.getBoolean("userHasNoSSN");
            if (userHasNoSSN) {
                removeSSN();
            }
        }

        EditText ssn = (EditText) findViewById(R.id.ssn);
        EditText dob = (EditText) findViewById(R.id.dob);
        EditText gender = (EditText) findViewById(R.id.gender);
        EditText officialName = (EditText) findViewById(R.id.official_name);

        ssn.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
        dob.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
        // setRawInputType changes only the keyboard shown, so the TextKeyListener set above stays
        // in place and characters such as the '/' separators are not filtered out.
        ssn.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        dob.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        Button next = (Button) findViewById(R.id.next_button);

        db = getApp().getDB();
        JSONObject user = db.tableWithName("users").one();
        // Prefilled only on first creation so restored text is not overwritten; falls back to the
        // user's "name", then to "".
        if (savedInstanceState == null)
            officialName.setText(JsonUtil.getString(user, "official_name", JsonUtil.getString(user, "name", "")));
        tx = db.tableWithName("transactions").get(getIntent().getParcelableExtra("transactionCID"));

        // A missing p_id looks up id 0, and a missing payment method or country gives "".
        countryIso2 = JsonUtil.getString(
                db.tableWithName("paymentmethods").get(JsonUtil.getLong(tx, "p_id", 0L)),
                "country", "");

        CountryUtil.Country countryModel = CountryUtil.countryWithIso2(db, countryIso2.toLowerCase());
        List<String> idFieldNames = countryModel.getIdFieldNames();

        // Any value other than "mdy" is treated as day-first, e.g. "dmy" gives hint dob_desc_dmy
        // and pattern "dd/MM/yyyy".
        String dobFormat = JsonUtil.getString(countryModel.getJson(), "dob_format", "mdy");
        String dobHint = getResources().getString(dobFormat.equals("mdy") ? R.string.dob_desc_mdy : R.string.dob_desc_dmy);
        dob.setHint(dobHint);
        String dobFormatString = dobFormat.equals("mdy") ? "MM/dd/yyyy" : "dd/MM/yyyy";
        dobFormatter = DateTimeFormat.forPattern(dobFormatString);

        // Each optional field maps to its input, its label and, for SSN, the no-SSN button; a
        // field absent from the country's idFieldNames has all its views set GONE, e.g. a list of
        // just "dob" hides the gender and SSN views.
        Map<String, int[]> fieldsToViewResources = new HashMap<>();
        fieldsToViewResources.put("dob", new int[]{R.id.dob, R.id.dob_label});
        fieldsToViewResources.put("gender", new int[]{R.id.gender, R.id.gender_label});
        fieldsToViewResources.put("ssn", new int[]{R.id.ssn, R.id.ssn_label, R.id.no_ssn});
        for (String field : fieldsToViewResources.keySet()) {
            for (int fieldViewResource : fieldsToViewResources.get(field)) {
                if (!idFieldNames.contains(field))
                    findViewById(fieldViewResource).setVisibility(View.GONE);
            }
        }

        // Four-digit SSN pattern.
        ssnFormatWatcher = new RegexWatcher(ssn, "([0-9]{4})");
        ssn.addTextChangedListener(ssnFormatWatcher);

        // The same two/two/four digit shape serves both day-first and month-first dates; order is
        // checked by the DateValidator with dobFormatString.
        dobFormatWatcher = new RegexWatcher(dob, "([0-9]{2})/([0-9]{2})/([0-9]{4})");
        dob.addTextChangedListener(dobFormatWatcher);

        genderFormatWatcher = new RegexWatcher(gender, "([MmFf])");
        gender.addTextChangedListener(genderFormatWatcher);
        gender.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        // Validators are tied to the next button; doNextOnBecomeValid is set in an instance
        // initializer of an anonymous subclass for the SSN and date fields only.
        validationManager = new ValidationManager(this, R.id.next_button).addTextField(
                R.id.ssn,
                R.id.ssn_error_message,
                new FieldCheckers.RegexFieldValidator(ssnFormatWatcher, getString(R.string.bad_ssn_message)) {{
                    doNextOnBecomeValid = true;
                }})
                .addTextField(
                        R.id.dob,
                        R.id.dob_error_message,
                        new FieldCheckers.DateValidator(getString(R.string.bad_date_message, dobHint), dobFormatString) {{
                            doNextOnBecomeValid = true;
                        }})
                .addTextField(
                        R.id.gender,
                        R.id.gender_error_message,
                        new FieldCheckers.RegexFieldValidator(genderFormatWatcher, "Please enter your legal gender"))
                .addTextField(
                        R.id.official_name,
                        R.id.official_name_error_message,
                        new FieldCheckers.NameValidator(getString(R.string.identity_name_error)));
        getTracker().track("reached identity page");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("userHasNoSSN", userHasNoSSN);
    }

    /**
     * Each optional value is sent only if its view is shown, so fields hidden for the country or
     * by removeSSN are left out.
     */
    public void onNext(View v) {
        EditText officialNameEditText = (EditText) findViewById(R.id.official_name);
        String officialName = officialNameEditText.getText().toString();
        EditText ssn = (EditText) findViewById(R.id.ssn);
        EditText dob = (EditText) findViewById(R.id.dob);
        EditText gender = (EditText) findViewById(R.id.gender);
        final DB.Table table = db.tableWithName("users");
        JSONObject user = table.one();

        JSONObject json = new JSONObject();
        json.put("official_name", officialName);
        if (!userHasNoSSN && ssn.isShown()) {
            // Keeps digits only, e.g. "12-34" becomes "1234".
            json.put("ssn", ssn.getText().toString().replaceAll("[^0-9]", ""));
        }
        if (dob.isShown()) {
            String rawDob = dob.getText().toString();
            // Re-encodes to MMddyy whatever the input order, e.g. "25/12/1990" under dd/MM/yyyy
            // becomes "122590"; parseDateTime throws on text that does not fit the pattern, so
            // this relies on the date validator having accepted it.
            json.put("dob", dobFormatter.parseDateTime(rawDob).toString("MMddyy"));
        }
        if (gender.isShown()) {
            String rawGender = gender.getText().toString();
            // Anything but a single F or M in either case shows an error and returns before any
            // request is made.
            if (!(rawGender.equalsIgnoreCase("F") || rawGender.equalsIgnoreCase("M"))) {
                new AlertDialog.Builder(this).
                        setTitle("Error").
                        setMessage("Please enter F or M as your legal gender.").
                        setNeutralButton("OK", null).
                        show();
                return;
            }
            // Sent lowercased, as "m" or "f".
            json.put("official_gender", gender.getText().toString().toLowerCase());
        }
        json.put("id_country", countryIso2.toLowerCase());
        // Sends "" when the local user row has no u_id.
        json.put("u_id", JsonUtil.getString(user, "u_id", ""));
        // the json-encoded tx dict is sent along with the id info
        json.put("tx_dict_json", tx.toString());

        // The callback is wrapped in a UICallback bound to this activity, and the dialogs it opens
        // use this activity as their context.
        db.getDBClient().newCall("POST", "a/save_id", json).enqueue(new UICallback.Builder()
                .activity(IdentityActivity.this)
                // skip standard user error handling so that the callback can implement custom handling
                .handlesStandardUserError(false)
                .callback(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        FacebookLogger.FACEBOOK_LOGGER.logSavedIDInformationEvent();
                        // The body is read once as a string because it is needed both as JSON and,
                        // on error, for mapping to StandardUserError.
                        final String body = response.body().string();
                        JSONObject res = (JSONObject) JSONValue.parse(body);

                        // Both 200 and 201 save the returned result.user into the users table; 201
                        // additionally asks for an ID photo.
                        if (response.code() == 200 || response.code() == 201) {
                            JSONArray rows = new JSONArray();
                            rows.add(((JSONObject) res.get("result")).get("user"));
                            table.mergeResult(rows);
                            if (response.code() == 201) {
                                JSONObject serverData = db.tableWithName("srvdata").one();
                                // Each text falls back from the response field to srvdata and then
                                // to a default: "" for the message, a fixed prompt for the title.
                                final String alertMessage = JsonUtil.getString(res, "id_photo_required_popup_text", JsonUtil.getString(serverData, "id_required", ""));
                                final String title = JsonUtil.getString(res, "id_photo_screen_text", JsonUtil.getString(serverData, "photo_text_flow", "Take a clear photo of a govt ID"));
                                new AlertDialog.Builder(IdentityActivity.this).
                                        setTitle("ID Required").
                                        setMessage(alertMessage).
                                        setNeutralButton("Cancel", null).
                                        setPositiveButton("Take Photo", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                transitionToPhoto(title);
                                            }
                                        }).
                                        show();
                                // 201 path: photo requested and the server reported success.
                                trackIdInfoSaved(true, true);
                            } else {
                                // 200 path: goes straight to the confirmation for the same
                                // transaction; the success callback does nothing.
                                new TransactionConfirmationAlert(
                                        IdentityActivity.this,
                                        getTracker(),
                                        db,
                                        getIntent().getParcelableExtra("transactionCID")
                                ).setSuccessCallback(new DB.SyncCallback() {
                                    @Override
                                    public void run(boolean success, JSONObject data, String errorMsg) {
                                    }
                                }).show();
                                trackIdInfoSaved(false, true);
                            }
                        } else {
                            // Any other status is read as a StandardUserError; only 485 offers the
                            // photo route, and every other code just shows the server's message.
                            StandardUserError error = DBClient.OBJECT_MAPPER.readValue(body, StandardUserError.class);
                            // 485: the server requires a photo of an ID
                            if (response.code() == 485) {
                                new AlertDialog.Builder(IdentityActivity.this).
                                        setTitle("ID Verification Required").
                                        setMessage(error.message).
                                        setNeutralButton("Cancel", null).
                                        setPositiveButton("Next", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The title is read from srvdata at click time; the
                                                // 485 path has no per-response title.
                                                String title = JsonUtil.getString(db.tableWithName("srvdata").one(), "photo_text_flow", "Take a clear photo of a govt ID");
                                                transitionToPhoto(title);
                                            }
                                        }).
                                        show();
                                // 485 path: photo requested, server did not report success.
                                trackIdInfoSaved(true, false);
                            } else {
                                new AlertDialog.Builder(IdentityActivity.this).
                                        setTitle("Error").
                                        setMessage(error.message).
                                        setNeutralButton("OK", null).
                                        show();
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {

                    }
                }).build());
    }

    /**
     * The flag is set only after the user confirms with Proceed; Cancel leaves the SSN field in
     * place.
     */
    public void onNoSSN(View view) {
        new AlertDialog.Builder(this).
                setTitle("No Social Security Number?").
                setMessage("You can still send money with Wave. But for regulatory reasons, we may need to collect extra identity info.").
                setNegativeButton("Cancel", null).
                setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userHasNoSSN = true;
                        removeSSN();
                        validationManager.revalidateAll();
                        getTracker().track("Skipped SSN");
                    }
                }).
                show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without any action.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * INVISIBLE, unlike GONE, keeps the SSN field's layout space while ssn_na is shown in its
     * place; revalidation lets the form be judged without the SSN.
     */
    private void removeSSN() {
        View ssnView = findViewById(R.id.ssn);
        View naSSNView = findViewById(R.id.ssn_na);
        ssnView.setVisibility(View.INVISIBLE);
        naSSNView.setVisibility(View.VISIBLE);
        // not yet created when restoring state in onCreate
        if (validationManager != null) {
            validationManager.revalidateAll();
        }
    }

    /**
     * Forwards the title and, when present, the transactionCID; request code 2 is the one
     * onActivityResult handles.
     */
    private void transitionToPhoto(String titleText) {
        Intent i = new Intent(IdentityActivity.this, RemitLicensePhotoActivity.class);
        i.putExtra("titleText", titleText);
        if (getIntent().hasExtra("transactionCID")) {
            i.putExtra("transactionCID", (Parcelable) getIntent().getParcelableExtra("transactionCID"));
        }
        startActivityForResult(i, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 2 is handled: a returned transactionCID opens
        // the confirmation for that transaction, otherwise a centered toast says the ID is under
        // review.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data.hasExtra("transactionCID")) {
                DB.ClientID cid = data.getParcelableExtra("transactionCID");
                new TransactionConfirmationAlert(
                        IdentityActivity.this,
                        getTracker(),
                        db,
                        cid
                ).setSuccessCallback(new DB.SyncCallback() {
                    @Override
                    public void run(boolean success, JSONObject data, String errorMsg) {
                    }
                }).show();
            } else {
                Toast toast = Toast.makeText(this, "Submitted! We'll email you as soon as we review your ID.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        }
    }

    /**
     * Records whether the photo step was offered and whether the server's status was a success
     * code.
     */
    private void trackIdInfoSaved(boolean askedToTakeIdPhoto, boolean serverIndicatedSuccess) {
        getTracker().track("Saved ID info", "askedToTakeIdPhoto", askedToTakeIdPhoto, "serverIndicatedSuccess", serverIndicatedSuccess);
    }
}
