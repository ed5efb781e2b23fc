/*
 * Checks the phone-signature upload the composer makes after sign-up, reading what reached the
 * backend straight out of its private account object by reflection. The first test signs up
 * without contacts permission and expects allowed_access false and no hashes. It then clears the
 * received value and recreates the composer to show that nothing is sent again. The second test
 * installs an in-memory contacts provider with six numbers in two accounts, then checks the counts
 * and the SHA-256 hashes of chosen five-number groups.
 */
package com.tellenix.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.tellenix.db.DB;
import com.tellenix.remit.activities.ComposerActivity;
import com.tellenix.remit.util.PhoneSignatureRecorder;
import com.tellenix.util.WaveApp;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import stubbackend.StubBackend;

/** The composer sends the phone signature that its synced users row asks for, once. */
public class SignatureTest extends AppTestBase {
  /**
   * Set by signUpAndOpenComposer and read by settle, so settle only works after that call.
   */
  private ActivityController<ComposerActivity> composer;

  private DB signUpAndOpenComposer() throws Exception {
    signUp("Jane Doe", "jane@example.com", "+12125551234", "us", "secret123");
    DB db = WaveApp.get(app()).getDB();
    // setup() takes the activity through create, start and resume, which starts its syncs; settle
    // then waits for them.
    composer = Robolectric.buildActivity(ComposerActivity.class, new Intent(app(), ComposerActivity.class)).setup();
    settle();
    return db;
  }

  /**
   * Looks the field up on class c rather than on o's runtime class, because getDeclaredField sees
   * only fields declared in that exact class.
   */
  private static Object field(Object o, Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** The backend's account of the only user: the signature it received sits in its field "signature". */
  private Object account() throws Exception {
    // Takes the first value of the backend's accounts map, so it relies on exactly one account
    // existing.
    return ((Map<?, ?>) field(backend, StubBackend.class, "accounts")).values().iterator().next();
  }

  /** Waits for the composer's syncs, then until the recorder's thread has done what they started. */
  private void settle() throws Exception {
    waitForRequests();
    Object recorder = field(composer.get(), ComposerActivity.class, "signatureRecorder");
    ((ExecutorService) field(recorder, PhoneSignatureRecorder.class, "backgroundThread")).submit(() -> { }).get();
  }

  @Test
  public void firstVisitSendsTheSignatureOnceWithoutContactAccess() throws Exception {
    DB db = signUpAndOpenComposer();
    // The account class is private to the backend, so its field is reached through the runtime
    // class of the object.
    Field signature = account().getClass().getDeclaredField("signature");
    signature.setAccessible(true);
    JSONObject sent = (JSONObject) signature.get(account());
    assertEquals(false, sent.get("allowed_access"));
    assertNull(sent.get("hashes"));

    // Clearing the received value lets the next assertion tell whether the recreated composer
    // uploads again.
    signature.set(account(), null);
    composer.recreate();
    settle();
    assertNull(signature.get(account()));
    // The synced users row now says send_signature false, the flag the composer is expected to
    // follow before sending.
    assertEquals(false, db.tableWithName("users").one().get("send_signature"));
  }

  /** A contacts provider over SQLite: tables contacts, raw_contacts and data (phone rows). */
  public static class Contacts extends ContentProvider {
    SQLiteDatabase db;

    @Override public boolean onCreate() {
      // create(null) opens an in-memory database, so each provider instance starts empty.
      db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY)");
      db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name, account_type)");
      db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name, data1)");
      return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      // The first path segment of the URI names the table, so contacts, raw_contacts and data URIs
      // each read the SQLite table of that name; grouping is not applied.
      return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
    }

    void add(String name, String number, String account) {
      // Each call adds one row to every table, so in a fresh database all three keep equal counts
      // and matching _id values in insertion order.
      db.execSQL("INSERT INTO contacts DEFAULT VALUES");
      db.execSQL("INSERT INTO raw_contacts (account_name, account_type) VALUES (?, 'com.google')", new Object[] {account});
      db.execSQL("INSERT INTO data (display_name, data1) VALUES (?, ?)", new Object[] {name, number});
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private static String hash(String... numbers) throws Exception {
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    // The numbers are fed in order with no separator, so the digest covers their concatenation,
    // and a different order gives a different hash.
    for (String n : numbers) sha.update(n.getBytes());
    return Base64.getEncoder().encodeToString(sha.digest());
  }

  @Test
  public void withContactAccessTheSignatureCarriesContactCountsAndHashes() throws Exception {
    // Granted before sign-up, so unlike the first test the composer can read contacts.
    shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
    // Registers the provider under the contacts authority, so the app's ContactsContract queries
    // reach this SQLite data.
    Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    String[] names = {"Zoe", "anna", "Mike", "Bob", "Nina", "Carl"};
    // Contact i gets a number ending in i (0 to 5); the first four use account a@x and the last
    // two b@x, which is why two sources are expected.
    for (int i = 0; i < names.length; i++) contacts.add(names[i], "+1 (212) 555-010" + i, i < 4 ? "a@x" : "b@x");
    signUpAndOpenComposer();
    JSONObject sent = (JSONObject) field(account(), account().getClass(), "signature");
    assertEquals(true, sent.get("allowed_access"));
    assertEquals(6L, sent.get("contact_count"));
    assertEquals(2L, sent.get("contact_source_count"));
    Map<?, ?> hashes = (Map<?, ?>) sent.get("hashes");
    // The digits of each stored number, so n + i is the normalised form of contact i's number, for
    // example +1 (212) 555-0100 becomes 12125550100.
    String n = "1212555010";
    // Chronological order is insertion order, so contacts 0 through 4.
    assertEquals(hash(n + 0, n + 1, n + 2, n + 3, n + 4), hashes.get("first_five_chronological"));
    // By name: anna 1, Bob 3, Carl 5, Mike 2, Nina 4, Zoe 0; after "M" only three, too few to hash.
    assertEquals(hash(n + 1, n + 3, n + 5, n + 2, n + 4), hashes.get("first_five_alphabetical"));
    // Counting back from the end of the name order gives Zoe 0, Nina 4, Mike 2, Carl 5, Bob 3;
    // lowercase "anna" sorting first shows the order ignores case.
    assertEquals(hash(n + 0, n + 4, n + 2, n + 5, n + 3), hashes.get("last_five_alphabetical"));
    assertNull(hashes.get("first_five_after_m"));
  }
}
