/*
 * Entry screen offering login or signup. Each time it resumes, it refreshes the "srvdata" table in
 * the background and ignores the outcome; SignupActivity checks that table on create and waits for
 * a sync only when it is still empty. Login is started for a result and, on RESULT_OK, replaces
 * the task with the composer. Signup is started without a result, since SignupActivity opens the
 * composer itself.
 */
package com.tellenix.remit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.mychime.waveremit.app.R;
import com.tellenix.activities.LoginActivity;
import com.tellenix.activities.WaveActivity;
import com.tellenix.db.DB;
import com.tellenix.util.WaveApp;

import org.json.simple.JSONObject;

public class SplashActivity extends WaveActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    getActionBar().hide();
  }

  @Override
  protected void onResume() {
    super.onResume();
    DB db = WaveApp.get(this).getDB();
    // Runs on every resume, not just the first create; the callback does nothing with the outcome.
    db.tableWithName("srvdata").syncLatestInBackground(new DB.SyncCallback() {
      @Override
      public void run(boolean success, JSONObject data, String message) {
      }
    });
  }

  public void onLogIn(View v) {
    getTracker().track("login: clicked login button");
    startActivityForResult(new Intent(this, LoginActivity.class), 1);
  }

  public void onSignUp(View v) {
    getTracker().track("signup: clicked signup button");
    startActivity(new Intent(this, SignupActivity.class));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    switch (item.getItemId()) {
      case R.id.action_settings:
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 1, the login screen, is handled; other results are ignored.
    if (requestCode == 1) {
      if (resultCode == RESULT_OK) {
        Intent intent = new Intent(this, ComposerActivity.class);
        // NEW_TASK with CLEAR_TASK removes this splash from the back stack, so back from the
        // composer does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    }
  }
}
