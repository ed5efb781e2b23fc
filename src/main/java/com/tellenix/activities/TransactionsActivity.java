/*
 * Shows the user's transactions from the local "txdata" table and keeps them current by polling
 * the server. loadTransactionsFromDb rebuilds the shared list from the table (newest first, hidden
 * rows dropped) and notifies the adapter. refreshTransactions fetches "txdata" from the server,
 * merges it into the table, reloads the list, and on success calls scheduleNextRefresh. That
 * method arms the timer with the smallest positive per-row "refresh" delay, and when it fires it
 * calls refreshTransactions again. The timer is dropped in onPause and recreated in onResume.
 * Hiding a row posts to the server and then refreshes.
 */
package com.tellenix.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mychime.waveremit.app.R;
import com.tellenix.db.DB;
import com.tellenix.db.UICallback;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.util.TransactionsAdapter;
import com.tellenix.util.UFIDUtil;
import com.tellenix.util.WaveApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class TransactionsActivity extends WaveActivity {
	/**
	 * Handed to the adapter in onCreate and refilled in place by loadTransactionsFromDb, never
	 * replaced, so the adapter and this activity work on the same list object.
	 */
	private final ArrayList<JSONObject> transactions = new ArrayList<JSONObject>();
	private TransactionsAdapter adapter;
	private DB db;
	/**
	 * Null while paused. scheduleNextRefresh only schedules when this is non-null, so the polling
	 * chain stops until onResume creates a new timer.
	 */
	private Timer timer;
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transactions);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
        db = WaveApp.get(this).getDB();
        adapter = new TransactionsAdapter(transactions, db, itemListener, true);
        
        listView = (ListView) 
        	    findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.list_empty));
        listView.setAdapter(adapter);
        loadTransactionsFromDb();
        // The first fetch reports progress in the in-layout load status view instead of a progress
        // dialog.
        refreshTransactions(false, true);
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();

	    if (id == android.R.id.home) {
	    	// Navigate up to the parent activity instead of going back through the back stack.
	        NavUtils.navigateUpFromSameTask(this);
	        return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onCreate's refresh may have made a timer already; it is kept rather than leaked.
		if (timer == null)
			timer = new Timer("tx-refresh");
		loadTransactionsFromDb();
		scheduleNextRefresh();
	}

	private void loadTransactionsFromDb() {
		// Cleared before refilling so that each reload reflects exactly the table's current rows,
		// with no duplicates from earlier loads.
		transactions.clear();
        transactions.addAll(db.tableWithName("txdata").contents());
        Log.d("TransactionsActivity", "load: txs=" + transactions.size());
        
        // rhs is compared against lhs, so the newest "when_created" comes first. A row without
        // "when_created" makes the compare throw.
        Collections.sort(transactions, new Comparator<JSONObject>() {
			@SuppressWarnings({"unchecked", "rawtypes"})
			public int compare(JSONObject lhs, JSONObject rhs) {
				Comparable a = (Comparable) rhs.get("when_created");
				Object b = lhs.get("when_created");
				return a.compareTo(b);
			}
        	      
     	});
        
        // Filter out hidden transactions before calling notifyDataSetChanged()
        for(int i=transactions.size()-1; i >= 0; i--)
        	if (JsonUtil.getBoolean(transactions.get(i),  "is_hidden"))
        		transactions.remove(i);
        
        // Notified only after both sorting and filtering, so the list never draws unsorted or
        // hidden rows. The backward loop above keeps remove(i) from shifting rows that have not
        // been checked yet.
        adapter.notifyDataSetChanged();
        // Runs on every reload, so a transaction being waited on is reported once its row first
        // shows a nonzero amount.
        checkForCompletion();
	}
	
	/**
	 * showsProgressDialog is passed to UICallback, and showsInLoadStatus drives the load status
	 * view. Any earlier timer is cancelled first, which drops a pending scheduled refresh so two
	 * polling chains never run at once.
	 */
	private void refreshTransactions(final boolean showsProgressDialog, final boolean showsInLoadStatus) {
		if (timer != null)
			timer.cancel();
		timer = new Timer("tx-refresh");
		final TextView empty = (TextView) findViewById(R.id.list_empty);
		// Blanks the empty-list text while a visible load is under way, so "no transactions" does
		// not flash before data arrives.
		if (showsProgressDialog || showsInLoadStatus)
			empty.setText("");
		if (showsInLoadStatus)
			setLoadStatusLoading();
		final TransactionsActivity self = this;
        
        UICallback callback = new UICallback.Builder()
        								.activity(this)
        								.handlesErrors(false)
        								.handlesMaintenanceError(true)
        								.showsProgressDialog(showsProgressDialog)
        								.callback(new Callback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				empty.setText(self.getResources().getString(R.string.no_transactions_yet));
				if (!response.isSuccessful()) {
					if (showsInLoadStatus)
						setLoadStatusError();
				} else {
					hideLoadStatus();
	        		// The list is rebuilt from the merged table rather than from the response, so
	        		// rows already stored locally stay visible. Only a successful response
	        		// schedules the next poll.
	        		JSONObject res = (JSONObject)JSONValue.parse(response.body().string());
	        		db.tableWithName("txdata").mergeResult((JSONArray) res.get("txdata"));
	        		loadTransactionsFromDb();
	        		scheduleNextRefresh();
				}
				// Closed on both branches; on success the body was already read by string().
				response.body().close();
			}
			
			@Override
			public void onFailure(Call call, IOException error) {
				empty.setText(self.getResources().getString(R.string.no_transactions_yet));
				if (showsInLoadStatus)
					setLoadStatusError();
			}

        }).build();
        db.getDBClient().newCall("GET", "txdata", null).enqueue(callback);
	}
	
	/**
	 * Takes the smallest positive "refresh" value among all rows, in seconds. Example: rows with
	 * refresh 0, 30, null and 10 give minDelay 10, so the refresh fires after 10000 ms. If no row
	 * has a positive value, no poll is scheduled.
	 */
	private void scheduleNextRefresh() {
		long minDelay = 0;
		for(Object row: db.tableWithName("txdata").contents()) {
			JSONObject tx = (JSONObject) row;
			Long d = (Long) tx.get("refresh");
			if (d != null && d > 0 && (minDelay == 0 || d < minDelay)) {
				minDelay = d;
			}
		}
		
		if (minDelay > 0) {
			// Wait that many seconds before refreshing
			Log.d("TransactionsActivity", "Scheduling refresh for " + minDelay + " seconds");
			// Skips scheduling if onPause has already dropped the timer.
			if (timer != null)
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Hopped onto the UI thread because the refresh touches views. It
								// uses neither the dialog nor the load status, so background polls
								// stay silent.
								refreshTransactions(false, false);
							}
						});
					}
					
				}, minDelay * 1000);
		}
	}
	
	private void checkForCompletion() {
		// WAITING_FOR_TX holds a ufid number set by the caller. An empty or "0" amount under "me"
		// means not yet complete, so the check repeats on the next reload.
		if (getIntent().hasExtra("WAITING_FOR_TX")) {
        	long ufidNum = getIntent().getLongExtra("WAITING_FOR_TX", 0);
        	JSONObject me = JsonUtil.getObject(db.tableWithName("txdata").get(ufidNum), "me");
        	String amount = JsonUtil.getString(me, "amount", "");
        	if (amount.isEmpty() || amount.equals("0"))
        		return;
        	String source = getIntent().getStringExtra("SOURCE");
        	String via = getIntent().getStringExtra("VIA");
        	getTracker().track(source + ": completed", "via", via);
			// Removing the extra makes the completion event fire only once for this intent.
			getIntent().removeExtra("WAITING_FOR_TX");
		}
	}
	
	private void hideLoadStatus() {
		View loadStatusLayout = findViewById(R.id.load_status_layout);
		if(loadStatusLayout != null) {
			loadStatusLayout.setVisibility(View.GONE);
		}
	}
	
	private void setLoadStatusLoading() {
		View loadStatusLayout = findViewById(R.id.load_status_layout);
		if(loadStatusLayout != null) {
			loadStatusLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
			loadStatusLayout.setVisibility(View.VISIBLE);
			loadStatusLayout.findViewById(R.id.load_progress_bar).setVisibility(View.VISIBLE);
			loadStatusLayout.findViewById(R.id.load_error_message).setVisibility(View.GONE);
		}
	}

	private void setLoadStatusError() {
		View loadStatusLayout = findViewById(R.id.load_status_layout);
		if(loadStatusLayout != null) {
			loadStatusLayout.setBackgroundColor(getResources().getColor(R.color.lightGray));
			loadStatusLayout.setVisibility(View.VISIBLE);
			loadStatusLayout.findViewById(R.id.load_error_message).setVisibility(View.VISIBLE);
			loadStatusLayout.findViewById(R.id.load_progress_bar).setVisibility(View.GONE);
		}
	}
	
	private final TransactionsAdapter.ItemListener itemListener = new TransactionsAdapter.ItemListener() {

		@Override
		public void onHideRequested(JSONObject requestedTransaction) {
			JSONObject modificationObject = new JSONObject();
			// A missing "ufid" falls back to 0. If no tx id can be derived, the hide request is
			// silently dropped.
			final Number txIdNum = UFIDUtil.getTxidFromUfidNum(JsonUtil.getLong(requestedTransaction, "ufid", 0l));
			if (txIdNum == null) {
				return;
			}
			modificationObject.put("tx_id", txIdNum);
			modificationObject.put("is_hidden", true);
			Map<String, String> params = new HashMap<String, String>();
			params.put("object", modificationObject.toString());
			db.getDBClient().newCall("POST", "t/transactions", params)
				.enqueue(new UICallback.Builder()
				.activity(TransactionsActivity.this)
				.handlesInternetError(false)
				.callback(new Callback() {

					@Override
					public void onFailure(Call call, IOException error) {
						// A "tx_conn_lost" string in the single "srvdata" row overrides the
						// built-in message.
						String connLostString = JsonUtil.getString(db.tableWithName("srvdata").one(), "tx_conn_lost", "Unable to contact the server. Please ensure you are connected to the internet.");
			        	new AlertDialog.Builder(TransactionsActivity.this).setTitle("Internet error").setMessage(connLostString).setNeutralButton("OK", null).show();
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// Any response, successful or not, triggers a refresh with a progress
						// dialog, so the list shows the server's view of the hidden flag.
						refreshTransactions(true, false);
					}
				}).build());
		}
	};
}
