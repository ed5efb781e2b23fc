/*
 * Verification step of login. loginParams, passed as a JSON string extra, are resent to "/a/login"
 * together with the entered code and device parameters. Resending repeats the same login request
 * without a code. A 200 response yields "result.s_id", which becomes the session ID when
 * non-empty. Completion and skipping then follow the signup flow: result 1 for verified, and
 * result 2 after a successful "/a/reverify_email".
 */
package com.tellenix.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.mychime.waveremit.app.R;
import com.tellenix.db.UICallback;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.util.DeviceUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class VerifySMSToLoginActivity extends VerifySMSActivity {
	private JSONObject loginParams;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
        // Parsed once here; callSubmitCode builds each request from this object.
        loginParams = (JSONObject) JSONValue.parse(getIntent().getStringExtra("loginParams"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    if (id == android.R.id.home) {
   	        // Routed through onBackPressed so the up button is tracked as a back-button cancel by
   	        // the base class.
   	        onBackPressed();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void callResendCode(Callback callback) {
		getTracker().track("Resent verification code", "source", getOldSource());
		callSubmitCode(null, callback); // Resending code just goes through standard
		// login flow again without adding a code.
	}

	@Override
	protected void callSubmitCode(String code, Callback callback) {
		JSONObject params = new JSONObject(loginParams); // copy so loginParams itself stays unchanged
		if (code != null)
			params.put("code", code);
		// Device parameters are added to each login request, including resends.
		DeviceUtil.populateDeviceParams(this, params);
        db.getDBClient().newCall("POST", "/a/login", params).enqueue(callback);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handleSuccessfulResponse(Call call, okhttp3.Response response) {
		super.handleSuccessfulResponse(call,  response);
		getTracker().track("Verified SMS", "source", getOldSource());
		try {
			// An unparsable body or a missing "result" lands in the catch and only logs, so the
			// flow still continues to doSuccess without a new session ID.
			JSONObject res = (JSONObject) JSONValue.parseWithException(response.body().string());
			res = JsonUtil.getObject(res, "result");
			String sessionID = JsonUtil.getString(res, "s_id", "");
			if (!sessionID.isEmpty()) {
				db.setSessionID(sessionID);
			}
		} catch (Exception e) {
			Log.e("VSMS-Login", "Unable to get s_id from successful response");
		}
	}
	
	@Override
	protected void handleFailedResponse(Call call, okhttp3.Response response) {
		super.handleFailedResponse(call, response);
		getTracker().track("Got SMS code wrong", "source", getOldSource());
		response.body().close();
	}

	@Override
	protected void onDone(boolean success) {
		if (!success) {
			getTracker().track("skipped SMS verification", "source", getOldSource());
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
