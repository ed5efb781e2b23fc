package com.tellenix.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braintreepayments.api.PaidCards;
import com.tellenix.db.DB;
import com.tellenix.db.DBClient;
import com.tellenix.remit.activities.ComposerActivity;
import com.tellenix.util.DeviceUtil;
import com.tellenix.util.WaveApp;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Response;
import stubbackend.StubBackend;

/**
 * Starts the stub backend on a free port for each test, points the app's host setting at it and
 * clears the app's static caches, which outlive Robolectric's per-test application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  protected StubBackend backend;

  @Before
  public void startBackend() throws Exception {
    backend = StubBackend.start(0);
    System.setProperty("host_uri", backend.getHostURI());
    ((Map<?, ?>) staticField(DB.class, "tableContents")).clear();
    Class<?> openHelper = Class.forName("com.tellenix.db.DB$OpenHelper");
    Field instance = openHelper.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @After
  public void stopBackend() {
    PaidCards.set(false);
    backend.stop();
  }

  private static Object staticField(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  protected static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Runs the main looper until cond holds, for at most 15 seconds. */
  protected static void waitFor(String what, Callable<Boolean> cond) {
    long end = System.currentTimeMillis() + 15000;
    try {
      while (!cond.call()) {
        if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
    } catch (AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Signs a user up at the backend from this app's device (the request SignupActivity makes), logs
   * the app in with the session and returns the answer's result.
   */
  protected JSONObject signUp(String name, String email, String mobile, String country, String password) throws Exception {
    Map<String, String> object = new HashMap<String, String>();
    object.put("name", name);
    object.put("email", email);
    object.put("mobile", mobile);
    object.put("mobile_country", country);
    object.put("password", password);
    DeviceUtil.populateDeviceParams(app(), object);
    JSONObject result = (JSONObject) post("t/users", null, "object", new JSONObject(object).toJSONString()).get("result");
    WaveApp.get(app()).getDB().setSessionID((String) result.get("s_id"));
    return result;
  }

  /** A form POST to the backend as the app's DBClient makes it, with the session sid; expects 200. */
  protected JSONObject post(String path, String sid, String... kv) throws Exception {
    Map<String, String> params = new HashMap<String, String>();
    for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
    DBClient client = new DBClient(backend.getHostURI(), RemitDBStructure.CLIENT_VERSION, sid);
    try (Response response = client.newCall("POST", path, params).execute()) {
      String body = response.body().string();
      assertEquals(path + ": " + body, 200, response.code());
      return (JSONObject) JSONValue.parse(body);
    }
  }

  /** Saves a row to t/table as DB.Table.save does, with the session sid; returns the answer's result. */
  protected JSONObject save(String table, String sid, String object) throws Exception {
    return (JSONObject) post("t/" + table, sid, "object", object).get("result");
  }

  /** The code in the newest SMS or e-mail that the backend sent. */
  protected String lastCode() {
    List<String> outbox = backend.getOutbox();
    String last = outbox.get(outbox.size() - 1);
    return last.substring(last.length() - 4);
  }

  /** Waits until no request is under way and the main looper has run what the answers posted. */
  protected static void waitForRequests() {
    waitFor("the requests under way", () -> {
      int running = DBClient.getSharedOkHttpClient().dispatcher().runningCallsCount();
      shadowOf(Looper.getMainLooper()).idle();
      return running == 0;
    });
  }

  /** Opens the composer as a logged-in user sees it, once its tables are synced. */
  protected static ComposerActivity openComposer() {
    ComposerActivity composer = start(new Intent(app(), ComposerActivity.class));
    waitForRequests();
    return composer;
  }

  /** Opens the app as the launcher does. */
  protected static Activity launch() {
    Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    assertNotNull(intent);
    return start(intent);
  }

  /** Creates, starts and resumes the activity that the intent names. */
  @SuppressWarnings("unchecked")
  protected static <T extends Activity> T start(Intent intent) {
    try {
      Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
      ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
      return c.get();
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /** The controller start made for the activity, to rotate it or end it as Android does. */
  @SuppressWarnings("unchecked")
  protected static <T extends Activity> ActivityController<T> controller(T a) {
    return (ActivityController<T>) ReflectionHelpers.getField(shadowOf(a), "controller");
  }

  /** Waits for the activity to start another one, and starts that one. */
  protected static <T extends Activity> T next(final Activity from) {
    final Intent[] started = new Intent[1];
    waitFor("an activity started from " + from.getClass().getSimpleName(), () -> {
      started[0] = shadowOf(from).getNextStartedActivity();
      return started[0] != null;
    });
    return start(started[0]);
  }

  /** Hands a finished activity's result back to the one that started it, as Android does. */
  protected static void returnResult(final Activity child, Activity parent) {
    waitFor(child.getClass().getSimpleName() + " to finish", () -> child.isFinishing());
    shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static void type(Activity a, int id, String text) {
    ((TextView) a.findViewById(id)).setText(text);
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static void click(Activity a, int id) {
    click(a.findViewById(id));
  }

  protected static void click(View v) {
    v.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for a shown dialog whose text holds the given words, and returns it. */
  protected static AlertDialog dialogWith(final String words) {
    final AlertDialog[] found = new AlertDialog[1];
    waitFor("a dialog with \"" + words + "\"", () -> {
      for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
        if (d instanceof AlertDialog && d.isShowing() && textOf(d.getWindow().getDecorView()).contains(words)) {
          found[0] = (AlertDialog) d;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  /** The shown view whose text is the given string resource. */
  protected static View findByText(Activity a, int text) {
    return find(a.getWindow().getDecorView(), a.getString(text), null);
  }

  protected static View findByClass(View root, Class<?> cls) {
    return find(root, null, cls);
  }

  private static View find(View v, String text, Class<?> cls) {
    if (cls != null ? cls.isInstance(v) : v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = find(((ViewGroup) v).getChildAt(i), text, cls);
        if (found != null) return found;
      }
    return null;
  }

  /** All the text a view tree shows. */
  protected static String textOf(View v) {
    StringBuilder sb = new StringBuilder();
    if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) sb.append(textOf(g.getChildAt(i)));
    }
    return sb.toString();
  }
}
