/*
 * Lists support actions, a change-country button and the chosen country's FAQ in one list, and
 * runs the contact action that a tapped row names. Rows are laid out by position: indices below
 * the action count are actions from the server data, the index equal to that count is the country
 * button, and each later index maps to a FAQ entry. The current country lives in the "country"
 * extra of the activity's own intent, which the adapter, the picker dialog and setCountry all
 * read. Changing country therefore replaces that intent and also returns it as the result. Tapping
 * a row records its position so that only that FAQ row shows its answer.
 */
package com.tellenix.remit.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mychime.waveremit.app.R;
import com.tellenix.db.DB;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.remit.util.CountryPickerDialog;
import com.tellenix.remit.util.MixpanelTracker;
import com.tellenix.util.CountryUtil;
import com.tellenix.util.WaveApp;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Shows support/help and FAQ
 *
 */
public class SupportActivity extends ListActivity {

	/**
	 * Holds the action names, their definitions and the current FAQ array; the click listener and
	 * setCountry read and replace its public fields directly.
	 */
	private SupportAdapter supportAdapter;
	DB db;
	/**
	 * List position whose FAQ answer is expanded; every click sets it, and getView compares it
	 * with each FAQ row's position.
	 */
	int subtitleSelected;

	public WaveApp getApp() {
		return WaveApp.get(this);
	}

	public MixpanelTracker getTracker() {
		return getApp().getTracker();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		db = WaveApp.get(this).getDB();
		// The single srvdata row supplies both the ordered list of default action names and the
		// map from each name to its definition.
		JSONObject srvdata = db.tableWithName("srvdata").one();
		subtitleSelected = 88;

		// The country is resolved by two-letter code from the launching intent's "country" extra.
		CountryUtil.Country country = CountryUtil.countryWithIso2(db, getIntent().getStringExtra("country"));
		supportAdapter = new SupportAdapter(
				(JSONArray) srvdata.get("support_actions_default"),
				(JSONArray) country.getJson().get("faq"),
				(Map<String, JSONObject>) srvdata.get("support_action_defs"));
		setListAdapter(supportAdapter);
		
		final ListView listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				subtitleSelected = position;
				// Redraws every visible row so that the previously expanded answer collapses and
				// the tapped one expands.
				listView.invalidateViews();
				// Positions follow the adapter layout: with 3 actions, 0 to 2 are actions, 3 is
				// the country button and 4 onward are FAQ entries.
				if(position==supportAdapter.supportActions.size()) {
					// do nothing when we clicked the change-country button
				} else if (position < supportAdapter.supportActions.size()) {
					String supportActionName = (String) supportAdapter.supportActions.get(position);
					JSONObject actionDef = supportAdapter.supportActionDefs.get(supportActionName);
					String action = JsonUtil.getString(actionDef, "action", "");
					// The definition's params array is passed on unchanged; performSupportAction
					// reads its entries by index for each action type.
					JSONArray params = (JSONArray) actionDef.get("params");
					performSupportAction(action, params);
				} else {
					// Subtracts the action count and the one country-button row, so with 3 actions
					// position 5 gives FAQ index 1.
					JSONArray faqObj = (JSONArray) supportAdapter.faq.get(position - supportAdapter.supportActions.size() - 1);
					if(faqObj != null) {
						// Each FAQ entry is a two-element array of question then answer, and only
						// the question is sent to the tracker.
						String question = (String) faqObj.get(0);
						getTracker().track("clicked FAQ box", "faq", question);
					}
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The settings item is consumed without doing anything.
			case R.id.action_settings:
				return true;
			case android.R.id.home:
				// app icon in action bar clicked; go to the parent activity
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
    	}
	}

	/**
	 * Puts the chosen code in a copy of the intent and makes that copy the current intent, so
	 * later reads of the "country" extra, including the button label, see the new value.
	 */
	private void setCountry(String iso2) {
		Intent newIntent = new Intent(getIntent());
		newIntent.putExtra("country", iso2);
		setIntent(newIntent);
		setResult(RESULT_OK, newIntent);
		
		CountryUtil.Country country = CountryUtil.countryWithIso2(db, iso2);
		// Only the FAQ array is swapped and the actions stay the server defaults;
		// notifyDataSetChanged recomputes the row count and rebinds the country button.
		supportAdapter.faq = (JSONArray) country.getJson().get("faq");
		supportAdapter.notifyDataSetChanged();
	}

	/* The button controller. Called by the change-country button */

	public void onChangeCountry(View view) {
		// The picker's item index is looked up in this same list, so it has to be the list passed
		// to the dialog.
		final List<CountryUtil.Country> recvCountries = CountryUtil.receiveCountries(db);
		
		// Preselects the country currently held in the intent.
		AlertDialog.Builder builder = CountryPickerDialog.buildCountryPickerDialog(
				this, 
				recvCountries, 
				CountryUtil.countryWithIso2(db, getIntent().getStringExtra("country")).getIso2(), 
				false,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setCountry(recvCountries.get(which).getIso2());
					}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Dispatches on the action string: "email" and "text" expect a recipient then a body, "call"
	 * only a number and "link" only a URI, and any other string does nothing. Each case that finds
	 * no app to handle its intent shows an alert instead.
	 */
	public void performSupportAction(String action, JSONArray params) {
		if (action.equals("email")) {
			getTracker().track("clicked email us");
			String recipient = (String) params.get(0);
			String bodytext = (String) params.get(1);

			// start up Email app with the appropriate recipient
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", recipient, null));
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Wave Help");
			mailIntent.putExtra(Intent.EXTRA_TEXT, bodytext);
			try {
				// The chooser lets the user pick among the installed apps that handle mailto.
				startActivity(Intent.createChooser(mailIntent, "Send email..."));
			} catch (android.content.ActivityNotFoundException e) {
				new AlertDialog.Builder(this).setTitle("Email is not setup")
						.setMessage("Unable to start any email app on your device. Please email help@company.example.")
						.setNeutralButton("OK", null).show();
			}

		} else if (action.equals("text")) {
			getTracker().track("clicked text us");
			String recipient = (String) params.get(0);
			String bodytext = (String) params.get(1);

			// start up SMS app with the appropriate recipient
			Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts(
					"sms", recipient, null));
			// sms_body is the extra that SMS apps read as the prefilled message text.
			smsIntent.putExtra("sms_body", bodytext);
			try {
				startActivity(Intent.createChooser(smsIntent, "Send text..."));
			} catch (android.content.ActivityNotFoundException e) {
				new AlertDialog.Builder(this)
						.setTitle("Texting is not setup")
						.setMessage(
								"Unable to start any texting app on your device. Please email help@company.example.")
						.setNeutralButton("OK", null).show();
			}

		} else if (action.equals("call")) {
			getTracker().track("clicked call us");
			String recipient = (String) params.get(0);

			// start up the Phone app with the appropriate phone number
			Intent dialIntent = new Intent(Intent.ACTION_DIAL,
					Uri.fromParts("tel", recipient, null));
			try {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				startActivity(dialIntent);
			} catch (android.content.ActivityNotFoundException e) {
				new AlertDialog.Builder(this).setTitle("Calling is not setup")
						.setMessage("Unable to start any calling app on your device. Please email help@company.example.")
						.setNeutralButton("OK", null).show();
			}

		} else if (action.equals("link")) {
			// Unlike the other cases, link clicks are not sent to the tracker.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse((String)params.get(0)));
			try {
				startActivity(intent);
			} catch (android.content.ActivityNotFoundException e) {
				new AlertDialog.Builder(this).setTitle("Opening links is not setup")
						.setMessage("Unable to start any app that opens this link on your device. Please email help@company.example.")
						.setNeutralButton("OK", null).show();
			}
		}
	}

	/**
	 * Maps the actions, one country button and the FAQ entries onto one list; getView indexes the
	 * arrays itself rather than going through getItem.
	 */
	private class SupportAdapter extends BaseAdapter {
		public JSONArray supportActions;
		public Map<String, JSONObject> supportActionDefs;
		public JSONArray faq;

		public SupportAdapter(JSONArray supportActions, JSONArray faq, Map<String, JSONObject> supportActionDefs) {
			super();
			this.supportActionDefs = supportActionDefs;
			this.faq = faq;
			this.supportActions = supportActions;
		}

		@Override
		public int getCount() {
			// One extra row for the country button; for example, 3 actions and 4 FAQ entries give
			// 8 rows.
			return 1 + supportActions.size() + faq.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// the change-country button one view type
			if (position==supportActions.size()) return 0;
			else {
				// the normal item views are another
				return 1;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2; // two bindable views
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled view always has this position's view type, because getItemViewType
			// separates the button row from the rest, so only a null view needs inflating.
			if (view == null) {
				if(position==supportActions.size()) {
					view = getLayoutInflater().inflate(R.layout.item_support_country, parent, false);
				} else {
					view = getLayoutInflater().inflate(R.layout.item_support_cell, parent, false);
				}
			}

			if(position==supportActions.size()) { // the change-country button
				// Reads the current intent on each bind, so after setCountry the button shows the
				// new name and flag.
				final CountryUtil.Country country = CountryUtil.countryWithIso2(db, getIntent().getStringExtra("country"));
				Button button = (Button) view.findViewById(R.id.country_button);
				button.setText(country.getName());
				button.setCompoundDrawablesWithIntrinsicBounds(country.getFlagDrawable(SupportActivity.this), null, null, null);
			} else {
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
				// A recycled row may come from the last action, whose divider was hidden.
				view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
	
				if (position < supportActions.size()) {
					String supportActionName = (String) supportActions.get(position);
					JSONObject actionDef = supportActionDefs.get(supportActionName);
					title.setText((String)actionDef.get("title"));
					subtitle.setVisibility(View.GONE);
					if (position == supportActions.size() - 1) { // last normal action, time to delete bottom divider to avoid redundancy.
						view.findViewById(R.id.divider).setVisibility(View.GONE);
					}
				} else {
					// With 3 actions, position 4 gives FAQ index 0.
					int faqObjIndex = position - 1 - supportActions.size();
					JSONArray faqObj = (JSONArray) faq.get(faqObjIndex);
					String question = (String) faqObj.get(0);
					String answer = (String) faqObj.get(1);
					title.setText(question);
					subtitle.setText(answer);
					// Only the row recorded by the click listener shows its answer, and every
					// other FAQ row hides it, which also resets recycled rows.
					if (subtitleSelected == position) {
						subtitle.setVisibility(View.VISIBLE);
					} else {
						subtitle.setVisibility(View.GONE);
					}
				}
			}

			return view;
		}
	}
}
