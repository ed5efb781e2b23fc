/*
 * Wraps an OkHttp Callback so that each request outcome goes either to a built-in alert dialog or
 * to the wrapped child callback, depending on which error kinds this instance is set to handle.
 * The Builder collects the activity, the child and the options. onFailure and onResponse each
 * build a Runnable and either post it to the activity's UI thread or run it on the calling thread.
 * Each Runnable first checks that the activity is still running, then dismisses any progress
 * dialog this object opened, then sorts the outcome into network failure, 2xx, 503, 4xx or
 * anything else. Only the alert paths dismiss a caller-supplied progress dialog; paths that reach
 * the child leave it open.
 */
package com.tellenix.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;

import com.mychime.waveremit.app.R;
import com.tellenix.api.StandardUserError;
import com.tellenix.util.UIUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UICallback implements Callback {
	private final boolean handlesInternetError;
	private final boolean handlesMaintenanceError;
	private final boolean handlesStandardUserError;
	private final boolean handlesUnknownError;
	
	private final Activity activity;
	private final Callback childCallback;
	private final boolean runsCallbacksOnUIThread;
	
	/**
	 * Owned here: created in the constructor and dismissed once any outcome is processed while the
	 * activity is running.
	 */
	private ProgressDialog myProgress = null;
	/**
	 * Caller-supplied dialog, dismissed only when an alert is shown; otherwise closing it is left
	 * to the caller.
	 */
	private ProgressDialog existingProgress = null;
	
	public UICallback(Activity activity, Callback childCallback, boolean showsProgressDialog, ProgressDialog existingProgress, boolean handlesInternetError, boolean handlesMaintenanceError, boolean handlesStandardUserError, boolean handlesUnknownError, boolean runsCallbacksOnUIThread) {
		this.activity = activity;
		this.childCallback = childCallback;
		this.handlesInternetError = handlesInternetError;
		this.handlesMaintenanceError = handlesMaintenanceError;
		this.handlesStandardUserError = handlesStandardUserError;
		this.handlesUnknownError = handlesUnknownError;
		this.runsCallbacksOnUIThread = runsCallbacksOnUIThread;
		
		// A supplied dialog takes precedence, so at most one progress dialog is tied to this
		// callback.
		if (existingProgress != null) {
			this.existingProgress = existingProgress;
		}
		else if (showsProgressDialog) {
			// The dialog appears as soon as the callback is constructed, before any request result
			// arrives.
			this.myProgress = ProgressDialog.show(activity, null, null);
			this.myProgress.setContentView(R.layout.progress_dialog);
			this.myProgress.show();
		}
	}
	
	public static class Builder {
		private Activity activity;
		private Callback childCallback;
		private boolean showsProgressDialog = true;
		private ProgressDialog usesExistingProgressDialog = null;
		private boolean handlesInternetError = true;
		private boolean handlesMaintenanceError = true;
		private boolean handlesStandardUserError = true;
		private boolean handlesUnknownError = true;
		private boolean runsCallbacksOnUIThread = true;
		
		public Builder() {}
		public Builder activity(Activity act) {
			this.activity = act;
			return this;
		}
		public Builder callback(Callback childCallback) {
			this.childCallback = childCallback;
			return this;
		}
		public Builder showsProgressDialog(boolean showsProgress) {
			this.showsProgressDialog = showsProgress;
			// This setter and usesExistingProgressDialog clear each other, so whichever is called
			// last decides.
			this.usesExistingProgressDialog = null;
			return this;
		}
		public Builder usesExistingProgressDialog(ProgressDialog existingProgress) {
			this.usesExistingProgressDialog = existingProgress;
			this.showsProgressDialog = false;
			return this;
		}
		public Builder handlesInternetError(boolean handlesInternetError) {
			this.handlesInternetError = handlesInternetError;
			return this;
		}
		public Builder handlesMaintenanceError(boolean handlesMaintenance) {
			this.handlesMaintenanceError = handlesMaintenance;
			return this;
		}
		public Builder handlesStandardUserError(boolean handlesStandardUserError) {
			this.handlesStandardUserError = handlesStandardUserError;
			return this;
		}
		public Builder handlesUnknownError(boolean handlesUnknownError) {
			this.handlesUnknownError = handlesUnknownError;
			return this;
		}
		/**
		 * Passing false sends every outcome, including network failures, straight to the child
		 * callback.
		 */
		public Builder handlesErrors(boolean handlesErrors) {
			return this
					.handlesInternetError(handlesErrors)
					.handlesStandardUserError(handlesErrors)
					.handlesMaintenanceError(handlesErrors)
					.handlesUnknownError(handlesErrors);
		}
		public UICallback build() {
			// Both are dereferenced unconditionally later, so a missing one is rejected here
			// rather than at response time.
			if (this.activity == null || this.childCallback == null) {
				throw new RuntimeException("Activity and child callback must be provided");
			}
			
			return new UICallback(activity, childCallback, showsProgressDialog, usesExistingProgressDialog, handlesInternetError, handlesMaintenanceError, handlesStandardUserError, handlesUnknownError, runsCallbacksOnUIThread);
		}
	}
	
	/**
	 * With handlesInternetError set, the IOException is only shown as a dialog and the child's
	 * onFailure is never called.
	 */
	private Runnable runnableFailureCallback(final Call call, final IOException e) {
		return new Runnable() {
			public void run() {
				// only do work if activity is running
				if (!isActivityRunning()) {
					return;
				}
				
				// Runs before the outcome is sorted, so the owned spinner closes on success and on
				// error alike.
				dismissMyProgress();
				
				if (handlesInternetError) {
					handleInternetError(activity.getString(R.string.internet_error_message));
				}
				else {
					Log.w("UICallback", "Sending exception to failure callback", e);
					childCallback.onFailure(call, e);
				}
			}
		};
	}
	
	/**
	 * An IOException thrown by the child's onResponse is routed through the failure runnable, so
	 * with handlesInternetError set it is shown as an internet error dialog.
	 */
	private void callChildResponseAndCallFailureIfException(Call call, Response response) {
		try {
			childCallback.onResponse(call, response);
		} 
		catch (IOException e) {
			runnableFailureCallback(call, e).run();
		}
		// The body is closed after the child returns, so the child must finish reading it
		// synchronously.
		response.body().close();
	}

	private Runnable runnableResponseCallback(final Call call, final Response response) {
		return new Runnable() {
			public void run() {
				// only do work if activity is running
				if (!isActivityRunning()) {
					return;
				}
				
				dismissMyProgress();
				
				// Success
				if (response.code() >= 200 && response.code() < 300) {
					callChildResponseAndCallFailureIfException(call, response);
				}	
				
				// Maintenance error
				else if (response.code() == 503) {
					if (handlesMaintenanceError) {
						handleMaintenanceError();
					}
					else {
						callChildResponseAndCallFailureIfException(call, response);
					}
				}
				
				// standard user error:
				else if (response.code() >= 400 && response.code() < 500) {
					if (!handlesStandardUserError) {
						callChildResponseAndCallFailureIfException(call, response);
						return;
					}
					// Only a 4xx body that parses to a valid StandardUserError shows its own
					// message. Parse exceptions and invalid errors fall through to the
					// unknown-error handling below.
					// The body is read once here; the child gets a copy of the same bytes.
					Response childResponse = response;
					try {
						byte[] body = response.body().bytes();
						childResponse = response.newBuilder().body(ResponseBody.create(response.body().contentType(), body)).build();
						StandardUserError suError = DBClient.OBJECT_MAPPER.readValue(body, StandardUserError.class);
						response.body().close();
						if (suError.isValid()) {
							handleStandardUserError(suError);
							return;
						}
					} 
					catch (Exception e) {
						Log.d("UICallback", "Ignoring exception: ", e);
					}
					
					// If the standard user error didn't parse successfully, handle as an unknown error
					if (handlesUnknownError) {
						handleUnknownError();
						// The body is closed here because the child never receives it on this
						// path.
						response.body().close();
					}
					else {
						callChildResponseAndCallFailureIfException(call, childResponse);
					}
				}
				
				// Weird error
				else if (handlesUnknownError) {
					handleUnknownError();
					response.body().close();
				}
				else{
					callChildResponseAndCallFailureIfException(call, response);
				}
			}
		};
	}
	
	/**
	 * Network-level failures only; HTTP error statuses arrive through onResponse.
	 */
	public void onFailure(final Call call, final IOException e) {
		if (runsCallbacksOnUIThread) {
			activity.runOnUiThread(runnableFailureCallback(call, e));
		}
		else {
			runnableFailureCallback(call, e).run();
		}
	}
	
	public void onResponse(final Call call, final Response response) throws IOException {
		if (runsCallbacksOnUIThread) {
			// The whole body is read into memory on the calling thread, so the blocking read stays
			// off the UI thread and the posted runnable works on in-memory bytes. A failure during
			// this read propagates out of onResponse.
			Response clonedResponse = response.newBuilder().body(ResponseBody.create(response.body().contentType(), response.body().bytes())).build();
			activity.runOnUiThread(runnableResponseCallback(call, clonedResponse));
		}
		else {
			// The child then runs on OkHttp's calling thread, and the activity-running check still
			// applies.
			runnableResponseCallback(call, response).run();
		}
	}
	
	/**
	 * When this returns false, the runnables do nothing: no dialog is shown, the child is not
	 * called and the owned progress dialog stays open.
	 */
	private boolean isActivityRunning() {
		return UIUtil.isRunning(activity);
	}
	  
	public void handleInternetError(String message) {
		handleErrorWithMessages(activity.getResources().getString(R.string.internet_error_title), message);
	}
	
	public void handleMaintenanceError() {
		handleErrorWithMessages(activity.getResources().getString(R.string.maintenance_error_title), activity.getResources().getString(R.string.maintenance_error_message));
	}
	
	public void handleUnknownError() {
		handleErrorWithMessages(activity.getResources().getString(R.string.unknown_error_title), activity.getResources().getString(R.string.unknown_error_message));
	}
	
	public void handleStandardUserError(StandardUserError e) {
		// The server-supplied message is shown as is, under a generic title.
		handleErrorWithMessages(activity.getResources().getString(R.string.generic_error_title), e.message);
	}
	
	private void handleErrorWithMessages(String title, String message) {
		dismissTheirProgress();
		
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton(R.string.ok, null)
				.show();
	}
	
	private void dismissMyProgress() {
		if (myProgress != null) {
			myProgress.dismiss();
			myProgress = null;
		}
	}
	
	private void dismissTheirProgress() {
		if (existingProgress != null) {
			existingProgress.dismiss();
			existingProgress = null;
		}
	}
}
