/*
 * Shared screen for entering a four-digit SMS verification code. Subclasses supply the network
 * calls and what happens on completion. Typing or auto-filling the fourth digit submits the code.
 * A receiver registered while the activity is resumed scans incoming SMS for a code and fills the
 * entry, which triggers that same submission. Responses drive doSuccess or doFailure; success then
 * hands off to onDone(true). "Use email" calls onDone(false). Tracker events are tagged with the
 * intent's SOURCE.
 */
package com.tellenix.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mychime.waveremit.app.R;
import com.tellenix.db.DB;
import com.tellenix.db.UICallback;
import com.tellenix.util.WaveApp;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class VerifySMSActivity extends WaveActivity {
	private ProgressDialog spinner;
	private TextView errLabel;
	private BroadcastReceiver receiver = null;
	/**
	 * True when the current code came from an SMS. It is reset once the entry drops below four
	 * characters, so doFailure only clears codes the user did not type.
	 */
	private boolean filledFromSms = false;
	protected DB db;
	protected EditText smsEntry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTracker().track("verify: started", "source", getSource());
		// Timers are started under the same event names that are tracked later on completion and
		// on SMS autofill.
		getTracker().startTimer("verify: completed");
		getTracker().startTimer("verify: got autofilled from SMS");

		db = WaveApp.get(this).getDB();

		setContentView(R.layout.activity_verify_sms);

		spinner = new ProgressDialog(this);

		errLabel = (TextView) findViewById(R.id.error_message);
		errLabel.setVisibility(View.GONE);

		TextView phoneV = (TextView)findViewById(R.id.mobile_number_label);
		phoneV.setText(this.getIntent().getStringExtra("MOBILE"));

		// The skip button is shown unless the caller passes HIDES_SKIP as true.
		findViewById(R.id.btn_skip).setVisibility(this.getIntent().getBooleanExtra("HIDES_SKIP", false) ? View.GONE : View.VISIBLE);

		smsEntry = (EditText)findViewById(R.id.sms_code_entry);
		smsEntry.setText("");
		smsEntry.addTextChangedListener(new TextWatcher() {
	
			@Override
			public void afterTextChanged(Editable s) {
				String value = s.toString();
				// Exactly four characters submits. Longer input is cut back to four, and that
				// setText re-enters this watcher with four characters and submits. Example:
				// pasting "12345" submits "1234".
				if (value.length() > 4)
				{
					smsEntry.setText(value.substring(0, 4));
				}
				else if (value.length() == 4) {
					onSubmitCode(value);
				} else {
					// Fewer than four characters also hides any earlier error message.
					filledFromSms = false;
					errLabel.setVisibility(View.GONE);
				}
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not used
			}
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Not used
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is created on each resume and unregistered in onPause, so SMS are only
		// scanned while the screen is in the foreground.
		receiver = new BroadcastReceiver() {
			final VerifySMSActivity self = VerifySMSActivity.this;
			
			@Override
			public void onReceive(Context context, Intent intent) {
				final Bundle bundle = intent.getExtras();
				try {
					if (bundle != null) {
						// Each raw PDU in the broadcast becomes one message and is scanned
						// separately. Any exception while parsing is logged and the message
						// ignored.
						final Object[] pdusArr = (Object[]) bundle.get("pdus");
						for (int i = 0; i < pdusArr.length; i++) {
							SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusArr[i]); 
							String phoneNumber = currentMessage.getDisplayOriginatingAddress();
							String message = currentMessage.getDisplayMessageBody();
							Log.d("VerifySMS", "Received SMS, Sender: " + phoneNumber);
							// The greedy prefix means the last standalone four-digit run is
							// captured. "code 1234 ref 5678" yields "5678", and "12345" yields
							// nothing. DOTALL lets the dots span line breaks in the message.
							Pattern p = Pattern.compile(".*\\b(\\d{4})\\b.*", Pattern.DOTALL);
							Matcher m = p.matcher(message);
							if (m.matches()) {
								String code = m.group(1);
								Log.d("VerifySMS", "Matched verification code");
								self.getTracker().track("verify: got autofilled from SMS", "source", self.getSource());
								self.filledFromSms = true;
								// Setting the text fires the watcher, which submits the code once
								// it is four digits.
								smsEntry.setText(code);
								smsEntry.setSelection(code.length());
							} 
						} 
					} 
				} catch (Exception e) {
					Log.e("VerifySMS", "Exception receiving SMS", e);
				}
			}
		};
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// The priority orders this receiver among other receivers of the same broadcast.
		filter.setPriority(500);
		registerReceiver(receiver, filter);
	} 

	@Override
	public void onPause() {
		super.onPause();
		// Non-null after the first onResume, and the matching unregister for the receiver
		// registered there.
		if (receiver != null)
			unregisterReceiver(receiver);
	} 

	private void showSpinner() {
		spinner.show();
		spinner.setContentView(R.layout.progress_dialog);
	}

	// Called when sms is correct
	public void doSuccess() {
		spinner.dismiss(); 	
		Toast toast = Toast.makeText(getApplicationContext(), "Verified!", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER,  0, 0);
		toast.show();

		getTracker().track("verify: completed", "source", getSource(), "via", "sms");
		// Subclasses decide where to go next; true means verified by SMS.
		onDone(true);
	} 

	// Called when the code was resent
	public void doResendSuccess() {
		spinner.dismiss();
		Toast toast = Toast.makeText(getApplicationContext(), "Resent code!", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER,  0, 0);
		toast.show();
	} 

	// Called when sms is incorrect or other error
	public void doFailure(String message) {
		getTracker().track("verify: saw incorrect code message", "source", getSource(), "message", message);
		spinner.dismiss(); 
		// The entry is cleared before the label is shown because clearing fires the watcher, which
		// hides the label. In the reverse order, the error would disappear at once.
		if (filledFromSms)
			smsEntry.setText("");
		errLabel.setText(message);
		errLabel.setVisibility(View.VISIBLE);
	} 

	public void onResend(View view) {
		getTracker().track("verify: clicked resend", "source", getSource());
		showSpinner();
		final VerifySMSActivity self = this;
		callResendCode(new UICallback.Builder().activity(this).handlesErrors(false).showsProgressDialog(false).callback(new Callback() {
			@Override
			public void onResponse(Call call, okhttp3.Response response) throws IOException {
				// Only exactly 200 counts as resent; any other status shows the generic error.
				if (response.code() == 200)
					self.doResendSuccess();
				else
					self.doFailure(self.getResources().getString(R.string.unknown_error_message));
			}

			@Override
			public void onFailure(Call call, IOException error) {
				self.doFailure(self.getResources().getString(R.string.internet_error_message));
			}
		}).build());
	} 

	public void onSubmitCode(String sms_code) {
		getTracker().track("verify: entered code", "source", getSource());
		showSpinner();
		final VerifySMSActivity self = this;
		callSubmitCode(sms_code, new UICallback.Builder().activity(this).handlesErrors(false).showsProgressDialog(false).callback(new Callback() {

			@Override
			public void onResponse(Call call, okhttp3.Response response) throws IOException {
				// The subclass hook runs before doSuccess or doFailure, so it can read the body
				// before it is closed below. Any 4xx is reported as a wrong code, and other
				// statuses as an unknown error.
				if (response.code() == 200) {					
					self.handleSuccessfulResponse(call, response);
					self.doSuccess();
				} else if (response.code() >= 400 && response.code() < 500) {
					self.handleFailedResponse(call, response);
					self.doFailure("Incorrect code. Try again!");
				} else
					self.doFailure(self.getResources().getString(R.string.unknown_error_message));
				response.body().close();
			}

			@Override
			public void onFailure(Call call, IOException error) {
				self.doFailure(self.getResources().getString(R.string.internet_error_message));
			}
		}).build());
	} 

	public void onUseEmail(View view) {
		// Recorded as completed via email even though no code was checked; onDone(false) lets the
		// subclass handle that path.
		getTracker().track("verify: completed", "source", getSource(), "via", "email");
		onDone(false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		getTracker().track("verify: cancelled", "via", "back_button");
	}

	//=== ABSTRACT METHODS ===//
	protected abstract void callResendCode(Callback callback);
	protected abstract void callSubmitCode(String code, Callback callback);
	protected abstract void onDone(boolean success);
	protected void handleSuccessfulResponse(Call call, okhttp3.Response response) {}
	protected void handleFailedResponse(Call call, okhttp3.Response response) {}
}
