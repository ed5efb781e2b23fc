/*
 * Base class for a dialog that asks the user to type their password. The constructor inflates the
 * given layout, wires the password field, the forgot-password link and the OK and Cancel buttons,
 * and builds the AlertDialog once, so show can be called repeatedly. Subclasses supply
 * submitPassword, which can read getTypedPassword, and getPasswordResetSource, and may override
 * cancel. handleError turns a failed submission into a follow-up dialog, whose Try Again or Retry
 * button reopens this one.
 */
package com.tellenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mychime.waveremit.app.R;
import com.tellenix.activities.ResetPasswordActivity;
import com.tellenix.api.StandardUserError;
import com.tellenix.db.DB;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.remit.util.MixpanelTracker;

import org.json.simple.JSONObject;

public abstract class PasswordConfirmationAlert {
    protected final Activity currentActivity;
    protected final DB db;
    protected final View view;
    /**
     * Prefix for every tracker event name; for example, source "Send" gives "Send: saw error
     * message".
     */
    protected final String source;
    private final EditText passwordInput;
    private final MixpanelTracker tracker;
    private final AlertDialog alertDialog;


    public PasswordConfirmationAlert(DB db, Activity currentActivity, MixpanelTracker tracker, int layout, String title, String source) {
        this.db = db;
        this.currentActivity = currentActivity;
        this.tracker = tracker;
        this.source = source;
        this.view = View.inflate(currentActivity, layout, null);
        this.passwordInput = (EditText) view.findViewById(R.id.confirm_password);
        passwordInput.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                // The forgot-password link is visible only while the field is empty and is hidden
                // once the user types.
                int vis = s.length() == 0 ? View.VISIBLE : View.INVISIBLE;
                view.findViewById(R.id.confirm_password_forgot).setVisibility(vis);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's Done key submits just like OK, but the dialog must be dismissed
                // by hand because no dialog button was clicked. alertDialog is still unassigned
                // while the constructor runs, but the listener reads the field only when it fires,
                // after construction.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPassword();
                    alertDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.confirm_password_forgot).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetPassword();
            }
        });
        alertDialog = new AlertDialog.Builder(this.currentActivity)
            .setTitle(title)
            .setView(view)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    submitPassword();
                }
            })
            .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The Cancel button and back-press cancellation both end in the cancel hook. A
                    // button click dismisses the dialog, which does not fire the cancel listener,
                    // so cancel runs once per close.
                    cancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancel();
                }
            })
            .create();
    }

    public void show() {
        // Clearing the field first means each reopen, including Try Again and Retry, starts empty,
        // which also shows the forgot link again.
        passwordInput.setText("");
        alertDialog.show();
        // Requests that the soft keyboard be shown along with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    protected String getTypedPassword() {
        return passwordInput.getText().toString();
    }

    protected void resetPassword() {
        // Reads the single row of the "users" table; a missing email falls back to an empty
        // string, which is passed to the reset screen.
        JSONObject userJSON = db.tableWithName("users").one();
        String userEmail = JsonUtil.getString(userJSON, "email", "");
        ResetPasswordActivity.startResetPassword(currentActivity, db, userEmail, getPasswordResetSource());
    }

    protected void handleError(int statusCode, StandardUserError error) {
        // error and error.code must be non-null. The wrong-pin code is tested before the status
        // code, so a wrong-pin reply with status 480 still gets the incorrect-password dialog.
        if (error.code.equals("wrong-pin")) {
            new AlertDialog.Builder(currentActivity)
                    .setTitle("Incorrect Password")
                    .setNegativeButton("Reset Password", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            tracker.track(source + ": clicked reset password");
                            resetPassword();
                        }
                    })
                    .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            tracker.track(source + ": clicked try entering password again");
                            show();
                        }
                    })
                    .show();
            tracker.track(source + ": saw incorrect password message");
        } else if (statusCode == 480) {
            new AlertDialog.Builder(currentActivity)
                    .setTitle("Error")
                    .setMessage(error.message)
                    .setNeutralButton("Cancel", null)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            show();
                        }
                    })
                    .show();
            tracker.track(source + ": saw retryable error message", "message", error.message);
        } else {
            new AlertDialog.Builder(currentActivity)
                    .setTitle("Error")
                    .setMessage(error.message)
                    .setNeutralButton("OK", null)
                    .show();
            tracker.track(source + ": saw error message", "message", error.message);
        }
    }
    /**
     * Tag handed to ResetPasswordActivity to identify where the reset started.
     */
    protected abstract String getPasswordResetSource();



    protected abstract void submitPassword();
    protected void cancel() {}
}
