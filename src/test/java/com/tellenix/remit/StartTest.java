/*
 * Launches the app and confirms that the splash activity opens showing both its log-in and sign-up
 * texts, then waits until the background fetch stores a srvdata row in the DB.
 */
package com.tellenix.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mychime.waveremit.app.R;
import com.tellenix.db.DB;
import com.tellenix.remit.activities.SplashActivity;
import com.tellenix.util.WaveApp;

import org.junit.Test;

/** The launcher opens the splash screen, which fetches srvdata in the background. */
public class StartTest extends AppTestBase {
  @Test
  public void launcherOpensSplashAndFetchesSrvdata() {
    Activity splash = launch();
    assertEquals(SplashActivity.class, splash.getClass());
    String shown = textOf(splash.getWindow().getDecorView());
    // The whole screen text is the assertion message, so a failure shows what was displayed.
    assertTrue(shown, shown.contains(splash.getString(R.string.splash_log_in)));
    assertTrue(shown, shown.contains(splash.getString(R.string.splash_sign_up)));
    final DB db = WaveApp.get(splash).getDB();
    waitFor("srvdata", () -> db.tableWithName("srvdata").one() != null);
  }
}
