/*
 * Wraps a Retrofit callback so a screen can show a progress dialog during a call and turn common
 * failures into alert dialogs. The Builder collects the activity, the child callback and flags
 * that all default to true. build creates the callback and, when the dialog flag is set, shows the
 * dialog at that moment. Each result first checks that the activity is still running, then
 * dismisses the dialog, then routes by outcome. Success goes to the child; 503, a 4xx with a valid
 * standard user error, other error codes and failures each either show their own dialog or pass to
 * the child, depending on the matching flag. A result handled here never reaches the child
 * callback.
 */
package com.tellenix.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;

import com.mychime.waveremit.app.R;
import com.tellenix.api.StandardUserError;
import com.tellenix.util.Assertions;
import com.tellenix.util.UIUtil;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback that can optionally be responsible for:
 * - showing a progress dialog while the call is running
 * - handling common errors (e.g. alert dialog)
 * - checking if the activity is running before calling the onResponse given to the builder
 */
public class RetrofitUICallback<T> implements Callback<T> {
    public static class Builder<T> {
        private Activity activity;
        private Callback<T> childCallback;

        private boolean showsProgressDialog;

        private boolean handlesInternetError;
        private boolean handlesMaintenanceError;
        private boolean handlesStandardUserError;
        private boolean handlesUnknownError;

        public Builder(Activity a, Callback<T> c) {
            this.showsProgressDialog = true;

            this.handlesInternetError = true;
            this.handlesMaintenanceError = true;
            this.handlesStandardUserError = true;
            this.handlesUnknownError = true;

            this.activity = a;
            this.childCallback = c;
        }

        public Builder<T> showsProgressDialog(boolean showsProgressDialog) {
            this.showsProgressDialog = showsProgressDialog;
            return this;
        }

        public Builder<T> handlesInternetError(boolean handlesInternetError) {
            this.handlesInternetError = handlesInternetError;
            return this;
        }

        public Builder<T> handlesMaintenanceError(boolean handlesMaintenanceError) {
            this.handlesMaintenanceError = handlesMaintenanceError;
            return this;
        }

        public Builder<T> handlesStandardUserError(boolean handlesStandardUserError) {
            this.handlesStandardUserError = handlesStandardUserError;
            return this;
        }

        public Builder<T> handlesUnknownError(boolean handlesUnknownError) {
            this.handlesUnknownError = handlesUnknownError;
            return this;
        }

        /**
         * Sets all four error flags at once; the progress-dialog flag stays separate.
         */
        public Builder<T> handlesErrors(boolean handlesErrors) {
            this.handlesInternetError(handlesErrors);
            this.handlesStandardUserError(handlesErrors);
            this.handlesMaintenanceError(handlesErrors);
            this.handlesUnknownError(handlesErrors);

            return this;
        }

        public RetrofitUICallback<T> build() {
            // Both are required because every result reads the activity and may call the child.
            if (this.activity == null || this.childCallback == null) {
                throw new RuntimeException("Activity and child callback must be provided");
            }

            return new RetrofitUICallback<>(
                this.activity,
                this.childCallback,
                this.showsProgressDialog,
                this.handlesInternetError,
                this.handlesMaintenanceError,
                this.handlesStandardUserError,
                this.handlesUnknownError
            );
        }
    }

    private final Callback<T> childCallback;
    private final Activity activity;
    private final boolean handlesInternetError;
    private final boolean handlesMaintenanceError;
    private final boolean handlesStandardUserError;
    private final boolean handlesUnknownError;

    /**
     * Non-null only while the dialog is showing; dismissMyProgress sets it back to null once
     * dismissed.
     */
    private ProgressDialog myProgress = null;

    private RetrofitUICallback(Activity a, Callback<T> c, boolean showsProgressDialog,
            boolean handlesInternetError, boolean handlesMaintenanceError,
            boolean handlesStandardUserError, boolean handlesUnknownError) {

        this.activity = a;
        this.childCallback = c;

        this.handlesInternetError = handlesInternetError;
        this.handlesMaintenanceError = handlesMaintenanceError;
        this.handlesStandardUserError = handlesStandardUserError;
        this.handlesUnknownError = handlesUnknownError;

        // Show a progress dialog if we are configured to
        if (showsProgressDialog) {
            // use static method to get ProgressDialog
            myProgress = ProgressDialog.show(activity, null, null);
            // The dialog appears as soon as build runs, so build has to be called on the main
            // thread. It stays up until a result arrives while the activity is running.
            myProgress.setContentView(R.layout.progress_dialog); // custom style
            myProgress.show();
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // If the activity is no longer running, the result is dropped entirely: the dialog is not
        // dismissed and the child is not told.
        if (!isActivityRunning()) {
            return;
        }

        dismissMyProgress();

        if (response.isSuccessful()) {
            // Call the child handler if the response was a success
            this.callChildResponse(call, response);
            return;
        }

        // 503 is checked before the 4xx range. Any status not matched below, for example 500,
        // falls through to the unknown-error branch.
        if (response.code() == 503) {
            // We're down for maintenance
            if (handlesMaintenanceError) {
                handleMaintenanceError();
            } else {
                this.callChildResponse(call, response);
            }
            return;
        }

        if (response.code() >= 400 && response.code() < 500) {
            // Could be a standard user error
            if (!handlesStandardUserError) {
                this.callChildResponse(call, response);
                return;
            }

            try {
                ResponseBody errorBody = Assertions.checkNotNull(response.errorBody());
                // bytes() consumes the error body, so a response with a copy of the same bytes
                // takes its place for the child callback.
                byte[] bytes = errorBody.bytes();
                response = Response.error(ResponseBody.create(errorBody.contentType(), bytes), response.raw());
                // Parsing uses the shared mapper, so unknown fields are ignored. A body that is
                // not valid JSON throws, is logged by the catch, and falls through.
                StandardUserError error = DBClient.OBJECT_MAPPER.readValue(bytes, StandardUserError.class);

                // Only a valid error is shown, using its own message. Otherwise control continues
                // to the unknown-error check. For example, a 404 with an HTML body shows the
                // generic unknown-error dialog when that flag is true.
                if (error.isValid()) {
                    handleStandardUserError(error);
                    return;
                }
            } catch (Exception e) {
                // Bury any parsing exceptions
                Log.d("UICallback", "Ignoring exception: ", e);
            }
            // Otherwise if it's not a standard user error,
            // we still treat it as an unknown error
        }

        // Otherwise we tried and failed - show the default error
        if (handlesUnknownError) {
            handleUnknownError();
        } else {
            // Here the child receives the rebuilt response, so it can still read the error body
            // after the parse above consumed the original.
            this.callChildResponse(call, response);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (!isActivityRunning()) {
            return;
        }

        dismissMyProgress();

        // Check if we handle internet errors and if it's that error
        if (handlesInternetError) {
            handleInternetError(activity.getString(R.string.internet_error_message));
            return;
        }

        // Otherwise log and show to the child callback
        Log.w("UICallback", "Sending exception to failure callback", t);
        this.childCallback.onFailure(call, t);
    }

    private boolean isActivityRunning() {
        return UIUtil.isRunning(activity);
    }

    private void dismissMyProgress() {
        if (myProgress != null) {
            myProgress.dismiss();
            myProgress = null;
        }
    }

    private void handleInternetError(String message) {
        String title = this.activity.getResources().getString(R.string.internet_error_title);
        handleErrorWithMessages(title, message);
    }

    private void handleMaintenanceError() {
        String title = this.activity.getResources().getString(R.string.maintenance_error_title);
        String message = this.activity.getResources().getString(R.string.maintenance_error_message);
        handleErrorWithMessages(title, message);
    }

    private void handleUnknownError() {
        String title = this.activity.getResources().getString(R.string.unknown_error_title);
        String message = this.activity.getResources().getString(R.string.unknown_error_message);
        handleErrorWithMessages(title, message);
    }

    private void handleStandardUserError(StandardUserError e) {
        String title = this.activity.getResources().getString(R.string.generic_error_title);
        // The message comes straight from the parsed error body, while the title is a fixed
        // generic string.
        String message = e.message;
        handleErrorWithMessages(title, message);
    }

    /**
     * A neutral OK button with a null listener simply closes the dialog.
     */
    private void handleErrorWithMessages(String title, String message) {
        new AlertDialog.Builder(this.activity)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    private void callChildResponse(Call<T> call, Response<T> response) {
        this.childCallback.onResponse(call, response);
    }
}
