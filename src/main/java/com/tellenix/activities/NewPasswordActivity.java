/*
 * Collects a new password twice and posts it with the reset code and email that the reset screen
 * passed in as extras. A successful reply carries a session ID, which is stored before the
 * activity finishes with RESULT_OK. Because the reset screen starts this one with a forwarded
 * result, that result reaches whoever started the reset screen.
 */
package com.tellenix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mychime.waveremit.app.R;
import com.tellenix.db.DB;
import com.tellenix.db.UICallback;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.util.DeviceUtil;
import com.tellenix.util.WaveApp;
import com.tellenix.util.validation.EditTextValidationBehaviour;
import com.tellenix.util.validation.FieldCheckers;
import com.tellenix.util.validation.ValidationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class NewPasswordActivity extends WaveActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        getTracker().track("reset: got prompted for new password", "source", this.getSource());

        validationManager = new ValidationManager(this, R.id.next_button);
        password = (EditText)findViewById(R.id.password);
        validationManager.addTextField(R.id.password, R.id.password_error_message, new FieldCheckers.PasswordValidator(8));
        // The retype field gets a custom checker instead of addTextField, and its error text goes
        // to the view registered on the next statement.
        final EditTextValidationBehaviour retype = new EditTextValidationBehaviour(validationManager, (EditText)findViewById(R.id.retype_password), new EditTextValidationBehaviour.ValidationChecker() {
            @Override
            public String getErrorForValue(String value) {
                // Compared with the first field's current text, and rechecked when that field
                // changes, so the check follows later edits to either field.
                if (!value.equals(password.getText().toString())) {
                    return "Passwords do not match";
                }
                return null;
            }
        });
        validationManager.addField(retype, (TextView)findViewById(R.id.retype_password_error_message));
        password.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {retype.revalidate();}
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Assigned in onCreate and read later by the retype checker and by onNext.
     */
    ValidationManager validationManager;
    EditText password;

    public void onNext(View view) {
        getTracker().track("reset: submitted new password", "source", this.getSource());
        final DB db = WaveApp.get(this).getDB();
        final Map<String, String> params = new HashMap<String, String>();
        // CODE and EMAIL are set by ResetPasswordActivity.onDone; CODE is the SMS code the user
        // typed there.
        params.put("code", getIntent().getStringExtra("CODE"));
        params.put("email", getIntent().getStringExtra("EMAIL"));
        params.put("password", password.getText().toString());
        DeviceUtil.populateDeviceParams(this, params);
        this.getTracker().track("Reset password from app", "source", getOldSource());
        db.getDBClient().newCall("POST", "a/reset_password_api", params).enqueue(new UICallback.Builder().activity(this).callback(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                JSONObject result = (JSONObject) JSONValue.parse(responseString);
                // Unlike login, the session ID is read from the top level of the reply, not from a
                // result object.
                String sid = JsonUtil.getString(result, "s_id", null);
                // Completion is tracked before the session check, so it is recorded even when no
                // s_id comes back; in that case the user stays on this screen.
                getTracker().track("reset: completed", "source", getSource(), "via", "sms");
                if (sid != null) {
                    db.setSessionID(sid);
                    // RESULT_OK travels to the activity that started the reset screen, such as
                    // LoginActivity through its request 3.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }).build());
    }

}
