/*
 * Signup screen that collects name, mobile, email and password, checks the email domain for likely
 * typos, and posts the user record to t/users. onSignUp either prompts about a near-miss domain or
 * goes straight to submitUser. submitUser builds the JSON body and branches on the answer: a login
 * SMS check, a signup SMS check, straight to the composer, or, for status 482, an error that leads
 * to login. The verification and login screens report back through onActivityResult, which opens
 * the composer on success. signedUpUId carries the created user's id across repeated submissions
 * from the same screen.
 */
package com.tellenix.remit.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mychime.waveremit.app.R;
import com.tellenix.activities.LoginActivity;
import com.tellenix.activities.VerifySMSOnSignupActivity;
import com.tellenix.activities.VerifySMSToLoginActivity;
import com.tellenix.activities.WaveActivity;
import com.tellenix.db.DB;
import com.tellenix.db.UICallback;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.remit.util.CountryPhoneInputView;
import com.tellenix.remit.util.FacebookLogger;
import com.tellenix.remit.util.RemitValidation;
import com.tellenix.util.CountryUtil;
import com.tellenix.util.DeviceUtil;
import com.tellenix.util.NetworkStatusUtil;
import com.tellenix.util.StringUtils;
import com.tellenix.util.UIUtil;
import com.tellenix.util.WaveApp;
import com.tellenix.util.validation.FieldCheckers;
import com.tellenix.util.validation.ValidationManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SignupActivity extends WaveActivity {

  /**
   * Lookup list for the typo check: an exact match skips the prompt, and otherwise the first entry
   * in this order that is 1 to 3 edits away becomes the suggestion, so list order, not closeness,
   * decides between candidates.
   */
  private static final String[] COMMON_DOMAINS = {
      "gmail.com",
      "yahoo.com",
      "hotmail.com",
      "aol.com",
      "live.com",
      "ymail.com",
      "outlook.com",
      "msn.com",
      "icloud.com",
      "comcast.net",
      "rocketmail.com",
      "me.com",
      "sbcglobal.net",
      "yahoo.ca",
      "att.net",
      "mail.com",
      "verizon.net",
      "yahoo.fr",
      "juno.com",
      "wave.com",
      "sky.com",

      // UK
      "gmail.co.uk",
      "yahoo.co.uk",
      "hotmail.co.uk",
      "btinternet.com",
      "virginmedia.com",
      "blueyonder.co.uk",
      "freeserve.co.uk",
      "live.co.uk",
      "ntlworld.com",
      "o2.co.uk",
      "orange.net",
      "talktalk.co.uk",
      "tiscali.co.uk",
      "virgin.net",
      "wanadoo.co.uk",
      "bt.com",
  };

  private DB db;
  private ValidationManager validationManager;
  /**
   * Set only by the first successful response that carries both a session id and a user id; once
   * set, each later submitUser adds it as u_id and later successes are tracked as overwrites
   * rather than new records.
   */
  private long signedUpUId = -1; // -1 until a user record has been created

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signup);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getTracker().track("signup: started");
    // Started under the same name as the event tracked when signup finishes, either in submitUser
    // or in onActivityResult.
    getTracker().startTimer("signup: completed");

    final WebView tosPrivacyWebView = (WebView) findViewById(R.id.tos_privacy);
    tosPrivacyWebView.loadUrl("file:///android_asset/signuplinks.html");
    // Taps and other non-move events return false and still reach the page, so its links stay
    // clickable.
    tosPrivacyWebView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // swallow move events so the links view doesn't scroll
        return (event.getAction() == MotionEvent.ACTION_MOVE);
      }
    });

    final CountryPhoneInputView phoneInput = (CountryPhoneInputView) findViewById(R.id.phone);
    db = WaveApp.get(this).getDB();
    phoneInput.init(CountryUtil.contactCountries(db));

    // When the srvdata table has no record yet, a progress dialog is shown while it syncs, and the
    // picker's country list is rebuilt from the database once the sync returns, whether it
    // succeeded or not.
    if (db.tableWithName("srvdata").latest() == null) {
      final ProgressDialog progress = ProgressDialog.show(this, null, null);
      progress.setContentView(R.layout.progress_dialog);
      db.tableWithName("srvdata").syncLatestInBackground(new DB.SyncCallback() {
        @Override
        public void run(boolean success, JSONObject object, String error) {
          // The callback can arrive after the user has left; dismissal is skipped then, but the
          // picker is still re-initialised.
          if (UIUtil.isRunning(SignupActivity.this))
            progress.dismiss();
          phoneInput.init(CountryUtil.contactCountries(db));
        }
      });
    }

    String iso2 = NetworkStatusUtil.getSimCountryIso(this);
    CountryUtil.Country country = CountryUtil.countryWithIso2OrNull(db, iso2);
    // NOTE: we ensure the the SIM's country code is supported & is a contact/phone country,
    // since otherwise we may set a initial value not present in the countries list
    if (country != null && country.isContactCountry()) {
      phoneInput.setCountry(country);
    }
    else {
      // Fallback when the SIM country is unknown, unsupported or not a contact country.
      phoneInput.setCountry(CountryUtil.countryWithIso2(db, "us"));
    }

    // Each field is registered with its error label and checker under the next button; the phone
    // checker is given the picker itself rather than only its text field, and the password checker
    // is built with 8.
    validationManager = new ValidationManager(this, R.id.next_button)
                            .addTextField(R.id.name, R.id.name_error_message,
                                new FieldCheckers.NameValidator("Please enter your full legal name."))
                            .addTextField(phoneInput.getEditText().getId(), R.id.phone_error_message,
                                new RemitValidation.PhoneValidator(phoneInput))
                            .addTextField(R.id.email, R.id.email_error_message,
                                new FieldCheckers.EmailValidator())
                            .addTextField(R.id.password, R.id.password_error_message,
                                new FieldCheckers.PasswordValidator(8));
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  public void onSignUp(View v) {
    final EditText emailEntry = (EditText) findViewById(R.id.email);
    // lowercase so the domain can be matched against the common domains
    String email = emailEntry.getText().toString().toLowerCase();
    // With no "@", indexOf gives -1 and the whole lowercased input becomes the domain, so it is
    // still compared against the list.
    String domain = email.substring(email.indexOf("@") + 1);

    if (Arrays.asList(COMMON_DOMAINS).indexOf(domain) < 0) {
      String suggestedDomain = null;
      for (String cd : COMMON_DOMAINS) {
        // Example: "gmial.com" is 2 edits from "gmail.com", the first entry, so "gmail.com" is
        // suggested; a distance of 0 can't occur here because exact matches were already excluded
        // above.
        int distance = StringUtils.getLevenshteinDistance(cd, domain);
        if (distance > 0 && distance < 4) { // allow up to 3 typos
          suggestedDomain = cd;
          break;
        }
      }
      // After showing the dialog the method returns, so submission happens only through "No, it's
      // correct"; "Yes" just focuses the email field and sends nothing.
      if (suggestedDomain != null) {
        getTracker().track("signup: got prompted for email typo", "entered_domain", domain,
                "suggested_domain", suggestedDomain);
        String msg = String.format("Your email ends with \"%s\". Was that a typo?", domain, suggestedDomain);
        Spanned title = Html.fromHtml("Did you mean <b>" + suggestedDomain + "</b>?");
        Spanned yesText = Html.fromHtml("<b>Yes, let me edit</b>");
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                getTracker().track("signup: clicked yes/edit at email typo prompt");
                emailEntry.requestFocus();
              }
            })
            .setNeutralButton("No, it's correct", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                getTracker().track("signup: clicked no/proceed at email typo prompt");
                submitUser();
              }
            })
            .setMessage(msg)
            .show();
        return;
      }
    }

    submitUser();
  }

  protected void submitUser() {
    final EditText nameEdit = (EditText) findViewById(R.id.name);
    final EditText emailEdit = (EditText) findViewById(R.id.email);
    final EditText passwordEdit = (EditText) findViewById(R.id.password);
    final CountryPhoneInputView phoneEdit = (CountryPhoneInputView) findViewById(R.id.phone);

    String name = nameEdit.getText().toString().trim();
    // Read again from the field rather than reused from onSignUp, so the email is sent with its
    // original casing, not the lowercased copy.
    final String email = emailEdit.getText().toString();
    final String password = passwordEdit.getText().toString();

    final Phonenumber.PhoneNumber phoneNumber;
    // When the entered number cannot be parsed, the user gets an alert and nothing is sent.
    try {
      phoneNumber = phoneEdit.getNumber();
    }
    catch (NumberParseException e) {
      getTracker().track("signup: attempted submit with invalid mobile number");
      new AlertDialog.Builder(this)
          .setPositiveButton("OK", null)
          .setMessage("Please provide a valid mobile phone number.")
          .show();
      return;
    }

    final JSONObject object = new JSONObject();
    object.put("name", name);
    // International E.164 form with country code; the national form further down is used only for
    // the SMS screen.
    object.put("mobile", PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
    object.put("mobile_country", phoneEdit.getCountry().getIso2());
    object.put("verify_sms", true);
    object.put("email", email);
    object.put("password", password);
    if (signedUpUId >= 0) { // only re-send the u_id if the original attempt was confirmed as being successful
      object.put("u_id", signedUpUId);
      getTracker().track("signup: resubmitted", "u_id", signedUpUId);
    }
    final Map<String, String> params = new HashMap<String, String>();
    DeviceUtil.populateDeviceParams(this, object);
    // The whole JSON body, after DeviceUtil has added the device fields to it, travels as a single
    // "object" form parameter.
    params.put("object", object.toString());
    final String mobile = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

    getTracker().track("signup: submitted");
    // Both flags switch off UICallback's built-in handling of standard user and unknown errors, so
    // status 482 is handled in onResponse below; other non-success statuses have no branch there.
    db.getDBClient().newCall("POST", "t/users", params)
        .enqueue(new UICallback.Builder().activity(this).handlesStandardUserError(false).handlesUnknownError(false)
            .callback(new Callback() {
              @Override
              public void onResponse(Call call, Response response) throws IOException {
                JSONObject resp = (JSONObject) JSONValue.parse(response.body().string());
                JSONObject result = JsonUtil.getObject(resp, "result");

                // Success needs both status 200 and a non-empty "result" object; any other status
                // except 482 falls through with no action.
                if ((response.code() == 200) && !result.isEmpty()) {
                  // Login SMS check: the submitted email (or mobile if no email key is present)
                  // and the password are passed as a JSON string in loginParams, with skip hidden,
                  // and the result comes back under request code 2.
                  if (JsonUtil.getBoolean(result, "needs_2fa")) {
                    JSONObject loginParams = new JSONObject();
                    if (object.containsKey("email")) {
                      loginParams.put("email", object.get("email"));
                    }
                    else {
                      loginParams.put("mobile", object.get("mobile"));
                    }
                    if (object.containsKey("password")) {
                      loginParams.put("password", object.get("password"));
                    }

                    getTracker().track("signup: got prompted for login 2fa");
                    Intent intent = new Intent(SignupActivity.this, VerifySMSToLoginActivity.class);
                    intent.putExtra("SOURCE", "login");
                    // Unlike the signup SMS branch, the number shown here comes from the server
                    // response, with an empty default.
                    intent.putExtra("MOBILE", JsonUtil.getString(result, "mobile", ""));
                    intent.putExtra("HIDES_SKIP", true);
                    intent.putExtra("loginParams", JSONValue.toJSONString(loginParams));
                    SignupActivity.this.startActivityForResult(intent, 2);
                  }
                  else {
                    String s_id = JsonUtil.getString(result, "s_id", null);
                    long u_id = JsonUtil.getLong(result, "u_id", -1);
                    Boolean verify_sms = JsonUtil.getBoolean(result, "verify_sms");

                    // The session is stored only when both s_id and a non-negative u_id came back;
                    // verify_sms is acted on either way.
                    if (s_id != null && u_id >= 0) {
                      db.setSessionID(s_id);
                      if (signedUpUId < 0) {
                        signedUpUId = u_id;
                        getTracker().track("signup: created user record", "u_id", u_id);
                        // For example, u_id 42 makes the tracker identity "U42"; this happens
                        // once, on the first stored user id.
                        getTracker().setIdentity("U" + u_id);
                        getTracker().track("signed up");
                      }
                      else {
                        getTracker().track("signup: overwrote user record", "u_id", u_id);
                      }
                    }

                    // Signup SMS check opens with the national-format number and skip allowed,
                    // also under request code 2; without it signup counts as done and the composer
                    // opens directly.
                    if (verify_sms) {
                      getTracker().track("signup: got prompted for signup 2fa");
                      Intent intent = new Intent(SignupActivity.this, VerifySMSOnSignupActivity.class);
                      intent.putExtra("SOURCE", "signup");
                      intent.putExtra("MOBILE", mobile);
                      intent.putExtra("HIDES_SKIP", false);
                      SignupActivity.this.startActivityForResult(intent, 2);
                    }
                    else {
                      getTracker().track("signup: completed", "with_2fa", false);
                      startComposer();
                    }
                  }
                }
                else if (response.code() == 482) {
                  // Status 482: the server's message is shown, and OK opens login under request
                  // code 1.
                  String message = JsonUtil.getString(resp, "message", "");
                  getTracker().track("signup: got error", "message", message);
                  AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this)
                      .setTitle("Error")
                      .setMessage(message)
                      .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // Read at click time, so edits made after submitting are used; when the
                          // email field is empty, the E.164 mobile from the body prefills login
                          // instead.
                          String email = ((EditText) findViewById(R.id.email)).getText().toString();
                          String mobileNumber = JsonUtil.getString(object, "mobile", "");

                          Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
                          intent.putExtra("emailDefault", email.length() > 0 ? email : mobileNumber);
                          startActivityForResult(intent, 1);
                        }
                      });
                  builder.show();
                }
              }

              @Override
              public void onFailure(Call call, IOException e) {
              }
            })
            .build());
  }

  @Override
  protected void onDestroy() {
    WebView tosPrivacyWebView = (WebView) findViewById(R.id.tos_privacy);
    // The terms WebView is destroyed explicitly before the activity's own teardown runs.
    tosPrivacyWebView.destroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 2 is shared by both SMS screens; only result codes 1 and 2 count as verified,
    // so any other code, including RESULT_OK and RESULT_CANCELED, leaves the user on this screen.
    if (requestCode == 2) {
      if ((resultCode == 1) || (resultCode == 2)) {
        getTracker().track("signup: completed", "with_2fa", true);
        startComposer();
      }
    }
    else if (requestCode == 1) {
      if (resultCode == RESULT_OK) {
        getTracker().track("signup: login completed");
        startComposer();
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Tracked after super.onBackPressed(), which finishes the activity; the event is still
    // recorded.
    getTracker().track("signup: cancelled", "via", "back_button");
  }

  public void startComposer() {
    Intent intent = new Intent(this, ComposerActivity.class);
    // Clearing the task means back from the composer leaves the app instead of returning to signup
    // or splash.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // The registration event is logged every time the composer opens from here, including after
    // the login path taken from a 482 error.
    FacebookLogger.FACEBOOK_LOGGER.logCompletedRegistrationEvent();
    startActivity(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle presses on the action bar items
    switch (item.getItemId()) {
      // The settings item is consumed with no action.
      case R.id.action_settings:
        return true;
      case android.R.id.home:
        // Up goes to the parent activity declared for this screen in the manifest.
        NavUtils.navigateUpFromSameTask(this);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
