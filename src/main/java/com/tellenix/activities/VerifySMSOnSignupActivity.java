/*
 * Verification step during signup. It submits the code to "/a/verify_sms" and resends through
 * "/a/reverify_sms". A successful verification finishes with result 1. Skipping asks the server
 * for email verification instead and finishes with result 2 only if that request returns 200;
 * otherwise the error is shown and the screen stays open.
 */
package com.tellenix.activities;

import android.os.Bundle;

import com.mychime.waveremit.app.R;
import com.tellenix.db.UICallback;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class VerifySMSOnSignupActivity extends VerifySMSActivity {
	String source = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Computed once after the base onCreate and used by every tracker event in this class.
		source = getOldSource();
	}

	@Override
	protected void callResendCode(Callback callback) {
		getTracker().track("Resent verification code", "source", source);
		db.getDBClient().newCall("POST", "/a/reverify_sms", null).enqueue(callback);
	}

	@Override
	protected void callSubmitCode(String code, Callback callback) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("code", code);
		db.getDBClient().newCall("POST", "/a/verify_sms", params).enqueue(callback);
	}

	@Override
	protected void handleSuccessfulResponse(Call call, okhttp3.Response response) {
		super.handleSuccessfulResponse(call, response);
		getTracker().track("Verified SMS", "source", source);
	}
	
	@Override
	protected void handleFailedResponse(Call call, okhttp3.Response response) {
		super.handleFailedResponse(call, response);
		getTracker().track("Got SMS code wrong", "source", source);
	}

	@Override
	protected void onDone(boolean success) {
		// The skip path stays on screen until the server accepts the email request, so a failure
		// can be retried from here.
		if (!success) {
			getTracker().track("skipped SMS verification", "source", source);
			db.getDBClient().newCall("POST", "/a/reverify_email", null)
			.enqueue(new UICallback.Builder().activity(this).handlesErrors(false).showsProgressDialog(false).callback(new Callback() {

						@Override
						public void onResponse(Call call, okhttp3.Response response) throws IOException {
							if (response.code() == 200) {
								setResult(2);
								finish();
							} else {
								doFailure(getResources().getString(R.string.unknown_error_message));
							}
							response.body().close();
						}
						
						@Override
						public void onFailure(Call call, IOException error) {
							doFailure(getResources().getString(R.string.internet_error_message));
						}
					}).build());

			
		} else {
			setResult(1);
			finish();
		}
	}
}
