/*
 * Drives the app under Robolectric against the backend in three scenarios. One plants a session ID
 * the backend never issued and waits for the composer to send the user back to the splash screen
 * in a fresh task, with the stored ID gone. One checks that table objects taken from the DB before
 * any session exists still sync and keep their rows. One turns on the backend's maintenance switch
 * and expects an alert on the login screen.
 */
package com.tellenix.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.mychime.waveremit.app.R;
import com.tellenix.activities.LoginActivity;
import com.tellenix.db.DB;
import com.tellenix.remit.activities.ComposerActivity;
import com.tellenix.remit.activities.SplashActivity;
import com.tellenix.util.WaveApp;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/** A session the backend no longer knows, and the backend's maintenance switch. */
public class SessionTest extends AppTestBase {
  @Test
  public void rejectedSessionLogsOutToSplashInNewTask() throws Exception {
    signUp("Ann Lee", "ann@example.com", "+12125551234", "us", "secret123");
    // The sign-up leaves a valid session; overwriting it with an ID the backend never issued makes
    // the composer's requests come back as not logged in.
    WaveApp.get(app()).getDB().setSessionID("bogus");
    start(new Intent(app(), ComposerActivity.class));
    final Intent[] splash = new Intent[1];
    // Each poll takes one started intent, so other activities started on the way are skipped, and
    // the match is kept in an array the lambda can write to.
    waitFor("the splash screen", () -> {
      Intent i = shadowOf(app()).getNextStartedActivity();
      if (i != null && i.getComponent().getClassName().equals(SplashActivity.class.getName())) splash[0] = i;
      return splash[0] != null;
    });
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    // Masking with both flags checks that both are set while ignoring any other flags on the
    // intent.
    assertEquals(flags, splash[0].getFlags() & flags);
    assertNull(app().getSharedPreferences("DBLogin", Context.MODE_PRIVATE).getString("s_id", null));
  }

  @Test
  public void tableTakenBeforeLogInSyncsAfterItAndKeepsItsRowAfterAMerge() throws Exception {
    DB db = WaveApp.get(app()).getDB();
    // Both tables are taken while logged out, so the sync below shows that such objects still work
    // once the session is set.
    DB.Table users = db.tableWithName("users"), txs = db.tableWithName("transactions");
    db.setSessionID((String) signUp("Ann Lee", "ann@example.com", "+12125551234", "us", "secret123").get("s_id"));
    final Boolean[] synced = new Boolean[1];
    users.syncLatestInBackground((success, v, message) -> synced[0] = success);
    waitFor("the users sync", () -> synced[0] != null);
    assertTrue(synced[0]);
    DB.ClientID cid = txs.create(new JSONObject());
    // Linking the local row to server id 7 and then merging a server row with that id must leave
    // the client ID pointing at the same row, so the later update is read back as p_id 3.
    txs.update(cid, 7L);
    txs.mergeResult((JSONArray) JSONValue.parse("[{\"tx_id\": 7, \"when_updated\": 1}]"));
    txs.update(cid, (JSONObject) JSONValue.parse("{\"p_id\": 3}"));
    assertEquals(3L, txs.get(cid).get("p_id"));
  }

  @Test
  public void maintenanceShowsAlertOnLogIn() {
    // While on, the backend answers every request with status 503 before routing it, so the login
    // submit fails with the maintenance error.
    backend.setMaintenance(true);
    Activity splash = launch();
    click(findByText(splash, R.string.splash_log_in));
    Activity login = next(splash);
    assertEquals(LoginActivity.class, login.getClass());
    type(login, R.id.email_or_mobile, "ann@example.com");
    type(login, R.id.password, "secret123");
    click(login, R.id.next_button);
    AlertDialog alert = dialogWith(login.getString(R.string.maintenance_error_message));
    // The title is searched in the whole dialog window's text, since only the message was used to
    // find the dialog.
    assertTrue(textOf(alert.getWindow().getDecorView()).contains(login.getString(R.string.maintenance_error_title)));
  }
}
