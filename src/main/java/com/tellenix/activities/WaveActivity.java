/*
 * Base activity for this app's screens, giving shared access to the app object, its tracker, and
 * the intent's SOURCE extra. It maps that source to its old back-end name and records whether the
 * activity is currently resumed.
 */
package com.tellenix.activities;

import android.app.Activity;
import android.view.Menu;

import com.tellenix.remit.util.MixpanelTracker;
import com.tellenix.util.WaveApp;

import java.util.HashMap;
import java.util.Map;

public class WaveActivity extends Activity {
	private boolean resumed;
	private Menu menu;

	protected static final Map<String, String> OLD_SOURCE_NAMES = new HashMap<String, String>();
	static {
		// Maps current "source" names to the names used by the old back end.
		OLD_SOURCE_NAMES.put("login", "2fa");
		OLD_SOURCE_NAMES.put("signup", "signup");
		OLD_SOURCE_NAMES.put("send", "2step");
		OLD_SOURCE_NAMES.put("edit_profile", "edit");
		OLD_SOURCE_NAMES.put("login/reset", "login");
		OLD_SOURCE_NAMES.put("withdraw/reset", "withdraw");
		OLD_SOURCE_NAMES.put("send/reset", "transaction");
		OLD_SOURCE_NAMES.put("agent_deposit/reset", "agentDeposit");
	}
	
	public WaveApp getApp() {
		return WaveApp.get(this);
	}
	
	public MixpanelTracker getTracker() {
		return getApp().getTracker();
	}
	
	public String getSource() {
		return getIntent().getStringExtra("SOURCE");
	}
	
	/**
	 * Example: "send" gives "2step", and "transfer" gives "transfer". A null source yields null.
	 */
	public static String getOldSource(String source) {
		String oldSource = OLD_SOURCE_NAMES.get(source);
		if (oldSource == null)
			oldSource = source;
		return oldSource;
	}
	
	public String getOldSource() {
		return WaveActivity.getOldSource(getSource());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		menu = m;
		return super.onCreateOptionsMenu(m);
	}
	
	protected final boolean activityIsResumed() {
		return resumed;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set after super.onResume and cleared before super.onPause, so activityIsResumed is true
		// only between those two transitions.
		resumed = true;
	}
	
	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

}
