/*
 * Caches server tables in a local SQLite file, one row per object, holding its JSON text next to a
 * primary-key column and a when_updated column, and synchronizes those rows with the server over
 * HTTP. DB owns the process-wide OpenHelper, a DBClient bound to the current session ID, and a
 * Retrofit provider built on that client. Table handles, cached by name, do local reads and writes
 * and background sync. Network replies arrive off the main thread, and results and callbacks are
 * posted to the main looper. Rows created locally keep a NULL primary key until update(ClientID,
 * long) stores the server ID.
 */
package com.tellenix.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.mychime.waveremit.app.R;
import com.tellenix.api.StandardUserError;
import com.tellenix.remit.util.MixpanelTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

//This class implements the connection between the Android 'DB' abstraction and the standard
// SQLite caching.
public class DB {
  private static final String TAG = "DB";

  /**
   * Static, so it is shared by every DB instance and keyed only by table name. contents() returns
   * the cached array itself, not a copy. Every local write or merge drops the entry for its table.
   */
  private static ConcurrentHashMap<String, JSONArray> tableContents = new ConcurrentHashMap<String, JSONArray>();
  private final Context context;
  private final OpenHelper dbi;
  private final DBStructure dbStructure;
  private final String hostURI;
  /**
   * Replaced by recreateDbClient on each session change. Table fetches it through getDBClient at
   * request time, so new requests use the latest session.
   */
  private DBClient dbclient;
  private Map<String, Table> tableCache = new HashMap<String, Table>();
  private Retrofit apiServiceProvider;

  public DB(Context context,
            final String host,
            final DBStructure structure,
            MixpanelTracker mixpanelTracker) {

    this.hostURI = host;
    this.dbStructure = structure;
    // getInstance returns one helper per process, so the structure passed on the first
    // construction defines the schema and later structures are ignored.
    this.dbi = OpenHelper.getInstance(context.getApplicationContext(), structure);
    this.context = context.getApplicationContext();
    SharedPreferences preferences = this.context.getSharedPreferences("DBLogin",
      Context.MODE_PRIVATE);
    // Restores the session ID persisted by setSessionID; with no stored login this is null and the
    // client is built without a session.
    recreateDbClient(preferences.getString("s_id", null));
  }

  public static interface SyncCallback {
    /**
     * success reports the outcome, v carries a result object where there is one, and message
     * carries the error text on failure.
     */
    public void run(boolean success, JSONObject v, String message);
  }

  /**
   * Collapses count callbacks into one call to original. Example: with count 3 and results (true),
   * (false, "timeout"), (true), the third call runs original(false, null, "timeout"). Every Table
   * path posts its callback to the main looper, so count is changed on one thread. With count 0
   * the original never runs.
   */
  private class SyncTracker implements SyncCallback {
    int count;
    boolean allSucceeded = true;
    SyncCallback original;
    String lastError = null;

    public SyncTracker(int count, SyncCallback original) {
      this.count = count;
      this.original = original;
    }

    @Override
    public void run(boolean success, JSONObject v, String error) {
      if (original == null) {
        return;
      }

      count -= 1;
      allSucceeded = allSucceeded && success;

      // Only the most recent non-null error is kept; earlier ones are overwritten.
      if (error != null) {
        lastError = error;
      }
      if (count == 0) {
        original.run(allSucceeded, null, lastError);
      }
    }
  }

  /**
   * Identifies a row by table name and local SQLite rowid, with serverID added once the server
   * primary key is known. The parcel holds the name, the rowid, a 1/0 flag and, only when the flag
   * is 1, the serverID; createFromParcel reads them in the same order.
   */
  public static class ClientID implements Parcelable {

    public static final Parcelable.Creator<ClientID> CREATOR
      = new Parcelable.Creator<ClientID>() {
      public ClientID createFromParcel(Parcel in) {
        String tName = in.readString();
        long rowid = in.readLong();
        Long serverID;

        if (in.readInt() == 1) {
          serverID = in.readLong();
        } else {
          serverID = null;
        }

        ClientID cid = new ClientID(tName, rowid);

        cid.serverID = serverID;
        return cid;
      }

      public ClientID[] newArray(int size) {
        return new ClientID[size];
      }
    };
    public final String tableName;
    public final long rowid;

    public Long serverID;

    public ClientID(String tableName, long rowid) {
      this.tableName = tableName;
      this.rowid = rowid;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public String toString() {
      return "cid[" + tableName + "]:" + rowid + "; serverID=" + serverID;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      out.writeString(tableName);
      out.writeLong(rowid);

      // Parcel has no null long, so the flag records whether a serverID follows.
      out.writeInt(serverID != null ? 1 : 0);

      if (serverID != null) {
        out.writeLong(serverID);
      }
    }
  }

  /**
   * Handle for one cached table. name and pk come from DBStructure through tableWithName, and the
   * helper, structure and context are taken from the owning DB.
   */
  public static class Table {
    public final String name;
    public final String pk;

    private OpenHelper dbi;
    private DBStructure dbStructure;
    private Context context;
    private DB db;

    public Table(String name, String pk, DB db) {
      this.name = name;
      this.pk = pk;
      this.dbi = db.getDbi();
      this.dbStructure = db.getDbStructure();
      this.context = db.getContext();
      this.db = db;
    }

    /**
     * Looks the row up by the primary-key column; pk_val is a long, so it is concatenated into the
     * WHERE clause as a number. Returns null and logs when no row matches.
     */
    public JSONObject get(long pk_val) {
      SQLiteDatabase db = dbi.getReadableDatabase();

      Cursor result = db.query(name, new String[]{"_rowid_", "json"}, pk + " = " + pk_val,
        null, null, null, null, "1");

      if (!result.moveToFirst()) {
        Log.e(TAG, "no results for get(" + pk_val + ") on table " + name);
        result.close();
        return null;
      }

      // The stored JSON never holds "_rowid", because updateRow strips it before writing. It is
      // added back here so the update methods can locate the row again.
      JSONObject v = (JSONObject) JSONValue.parse(result.getString(1));
      v.put("_rowid", result.getLong(0));
      result.close();
      return v;
    }

    public JSONObject get(ClientID cid) {
      // A known server ID takes precedence; only rows without one are looked up by local rowid.
      if (cid.serverID != null) {
        return get(cid.serverID);
      }

      SQLiteDatabase db = dbi.getReadableDatabase();

      Cursor result = db.query(name, new String[]{"_rowid_", "json"},
        "rowid = ?", new String[]{"" + cid.rowid}, null, null, null, "1");

      if (!result.moveToFirst()) {
        result.close();
        return null;
      }

      JSONObject v = (JSONObject) JSONValue.parse(result.getString(1));
      if (v == null) {
        Log.e(TAG, "null result from parse - json was " + result.getString(1));
      }

      v.put("_rowid", result.getLong(0));
      result.close();
      return v;
    }

    // Get some random freshly-inserted (not from server) object in this table.
    public ClientID idOfSomeUnsavedObject() {
      SQLiteDatabase db = dbi.getReadableDatabase();

      // Only rows made by create() have a NULL key, since mergeResult and update(cid, server_id)
      // always write one. With LIMIT 1 and no ORDER BY, which unsaved row comes back is not
      // defined.
      Cursor result = db.query(name, new String[]{"_rowid_"},
        pk + " IS NULL", null, null, null, null, "1");

      if (!result.moveToFirst()) {
        result.close();
        return null;
      }

      ClientID cid = new ClientID(name, result.getLong(0));
      result.close();
      return cid;
    }

    // return the contents of the table as a JSONArray of JSONObjects.
    public JSONArray contents() {
      JSONArray jsonArray = DB.tableContents.get(this.name);
      if (jsonArray != null) {
        return jsonArray;
      }


      SQLiteDatabase db = dbi.getReadableDatabase();

      jsonArray = new JSONArray();
      Cursor rows = db.query(name, new String[]{"_rowid_", "json"},
        pk + " IS NOT NULL", null, null, null, null);
      while (rows.moveToNext()) {
        final JSONObject jsonObject = (JSONObject) JSONValue.parse(rows.getString(1));
        if (jsonObject == null) {
          Log.e(TAG, "null result from parse - json was " + rows.getString(1));
        }
        jsonObject.put("_rowid", rows.getLong(0));
        jsonArray.add(jsonObject);
      }
      rows.close();

      tableContents.put(this.name, jsonArray);
      return jsonArray;
    }

    // Get the row.  Treats the table as having one row containing options.
    // Throws an exception if there is more than one row.
    public JSONObject one() {
      // Built on contents(), so only rows that carry a server key are counted.
      JSONArray rows = this.contents();

      if (rows.size() == 0) {
        return null;
      } else if (rows.size() > 1) {
        throw new RuntimeException("one() called on table " + this.name + " with more than 1 row (" + rows.size() + ")");
      }

      return (JSONObject) rows.get(0);
    }

    public JSONObject latest() {
      SQLiteDatabase db = dbi.getReadableDatabase();

      // Includes unsaved rows. SQLite sorts NULL as smallest, so rows with no when_updated come
      // last in descending order.
      Cursor result = db.query(name, new String[]{"_rowid_", "json"},
        null, null, null, null, "when_updated DESC", "1");

      if (!result.moveToFirst()) {
        result.close();
        return null;
      }

      JSONObject v = (JSONObject) JSONValue.parse(result.getString(1));

      v.put("_rowid", result.getLong(0));
      result.close();
      return v;
    }

    /**
     * Posts to the main looper so callers can touch UI state. A null callback is skipped.
     */
    private void runCallbackOnMainThread(final SyncCallback callback,
                                         final boolean success,
                                         final JSONObject result,
                                         final String error) {

      if (callback == null) {
        return;
      }

      new Handler(context.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          callback.run(success, result, error);
        }
      });
    }

    /**
     * GETs t/<name> with the query serialized into "q". A JSON reply may wipe the table first,
     * then merges the array stored under the table's own name. A reply without that array still
     * counts as success. 401 forces a logout through DBStructure, and any other status reports
     * failure.
     */
    public void syncInBackgroundUsingQuery(final JSONObject q,
                                           final SyncCallback callback,
                                           final boolean invalidate) {

      Map<String, String> params = new HashMap<>();
      params.put("q", q.toString());

      okhttp3.Callback okhttpCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(okhttp3.Call call, IOException e) {
          Log.e(TAG, "Failure syncing", e);
          runCallbackOnMainThread(callback,
            false,
            null,
            context.getResources().getString(R.string.internet_error_message));
        }

        @Override
        public void onResponse(okhttp3.Call call, Response response) throws IOException {
          // The body is read before the status is checked, so it is consumed on every branch.
          String responseString = response.body().string();
          if (response.isSuccessful()) {
            final JSONObject responseJson = (JSONObject) JSONValue.parse(responseString);
            if (responseJson == null) {
              runCallbackOnMainThread(callback,
                false,
                null,
                "An unknown error occurred.");
              return;
            }

            if (invalidate) {
              // The wipe runs here on the network thread, before the merge is posted. Readers on
              // the main thread can briefly see an empty table.
              invalidate();
            }

            final JSONArray resultArray = (JSONArray) responseJson.get(name);
            if (resultArray != null) {
              new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  mergeResult(resultArray);
                  if (callback != null) {
                    callback.run(true, null, null);
                  }
                }
              });
            } else {
              runCallbackOnMainThread(callback, true, null, null);
            }
          } else if (response.code() == 401) {
            new Handler(context.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                dbStructure.onForceLogOut(context, db);
                if (callback != null) {
                  callback.run(false, null, "logged out");
                }
              }
            });

          } else {
            runCallbackOnMainThread(callback,
              false,
              null,
              "An unknown error occurred.");

          }
        }
      };
      // The client is fetched when the request is made, so a session change since construction is
      // honored.
      db.getDBClient().newCall("GET", "t/" + name, params).enqueue(okhttpCallback);
    }

    // Sync rows updated after the maximum last-update time in the table
    // (used for 'get all data since this time')
    public void syncLatestInBackground(final SyncCallback callback) {
      syncLatestInBackground(callback, false);
    }

    /**
     * Builds an incremental query from the newest when_updated among rows with a server key.
     * Example: rows at 100 and 250 give {"when_updated__gt": 250}. With no such rows, q stays
     * empty and the whole table is requested.
     */
    public void syncLatestInBackground(final SyncCallback callback, boolean invalidate) {
      JSONObject q = new JSONObject();

      SQLiteDatabase db = dbi.getReadableDatabase();

      long lastupdate = 0;
      Cursor result = db.query(name, new String[]{"MAX(when_updated)"}, pk + " IS NOT NULL",
        null, null, null, null);
      // An aggregate query always yields one row, so moveToFirst's result needs no check; an empty
      // table gives a NULL MAX.
      result.moveToFirst();
      if (!result.isNull(0)) {
        lastupdate = result.getLong(0);
        q.put("when_updated__gt", lastupdate);
      }
      result.close();

      syncInBackgroundUsingQuery(q, callback, invalidate);
    }

    /**
     * Deletes every row, unsaved local creations included, then drops the cached contents.
     */
    public void invalidate() {
      SQLiteDatabase db = dbi.getWritableDatabase();
      db.execSQL("DELETE FROM " + name);

      invalidateContents();
    }

    public void invalidateContents() {
      DB.tableContents.remove(this.name);
    }

    // Create a row from this object. The unique ID will be a client-side ClientID
    public ClientID create(JSONObject js) {
      if (js.containsKey(pk)) {
        Log.e(TAG, "'create' was called on table " + name + " with the primary key specified. " +
          "This is an error, but we are going to proceed blithely on.");
      }

      SQLiteDatabase db = dbi.getWritableDatabase();

      db.execSQL("INSERT INTO " + name + " (json) VALUES (?)",
        new String[]{js.toString()});

      Cursor result = db.rawQuery("SELECT last_insert_rowid()", null);
      result.moveToFirst();
      long rowID = result.getLong(0);
      result.close();

      invalidateContents();

      return new ClientID(name, rowID);
    }

    // Updates an object in the local database.
    public void update(ClientID cid, JSONObject js) {
      // Merges js into the stored object, where a null value deletes the key, then rewrites the
      // row in place.
      JSONObject prevJs = get(cid);

      updateJsonObject(prevJs, js);

      // get(cid) goes by serverID when it is set. A sync merge may then have replaced the row under a
      // new rowid, so the rowid is checked only when the row was looked up by it.
      long rowid = longValue(prevJs.get("_rowid"));
      if (cid.serverID == null && rowid != cid.rowid) {
        throw new RuntimeException("rowid provided in clientid doesn't match object rowid");
      }

      updateRow(prevJs);
    }

    // Update an object using the actual ID provided from the server.
    public void update(long pk_val, JSONObject js) {
      // Same merge-and-rewrite as the ClientID overload, with the row found by primary key.
      JSONObject prevJs = get(pk_val);

      updateJsonObject(prevJs, js);

      updateRow(prevJs);
    }

    // Commit a temporary object's ID to the primary-key field.
    public void update(ClientID cid, long server_id) {
      // The lookup runs before serverID is assigned, so a first call still finds the row by its
      // local rowid. serverID is set even when the row is missing.
      JSONObject prevJs = get(cid);
      cid.serverID = server_id;

      if (prevJs == null) {
        Log.e(TAG, "Getting oid " + cid + " returned null!");
        return;
      }

      // Writing the key is skipped when it already holds this ID. Otherwise storing it makes the
      // row visible to contents().
      if (prevJs.containsKey(pk) && longValue(prevJs.get(pk)) == server_id) {
        // Nothing to do.
        return;
      }

      prevJs.put(pk, server_id);

      long rowid = longValue(prevJs.get("_rowid"));
      if (rowid != cid.rowid) {
        throw new RuntimeException("rowid provided in clientid doesn't match object rowid");
      }

      updateRow(prevJs);
    }

    public void save(JSONObject jsonObject, SyncCallback callback) {
      // We need to remove '_rowid' as it is not used on the server
      jsonObject.remove("_rowid");
      Map<String, String> params = new HashMap<>();
      params.put("object", jsonObject.toString());

      db.getDBClient().newCall("POST", ("t/" + this.name), params).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          runCallbackOnMainThread(callback,
            false,
            null,
            context.getResources().getString(R.string.internet_error_message));
        }

        @Override
        public void onResponse(Call call, Response r) throws IOException {
          String bodyStr = r.body().string();

          if (r.isSuccessful()) {
            final JSONObject js = (JSONObject) JSONValue.parse(bodyStr);
            if (js == null) {
              runCallbackOnMainThread(callback,
                false,
                null,
                "An unknown error occurred.");
            } else {
              runCallbackOnMainThread(callback,
                true,
                js,
                null);
            }
          } else if (r.code() == 401) {
            // Unlike a sync, a 401 here only reports the error and does not force a logout.
            runCallbackOnMainThread(callback,
              false,
              null,
              "You're not logged in. Please login again.");

          } else {
            // Other error bodies are read as StandardUserError. Its message is shown only when
            // both code and message are present.
            // A body that is not JSON, such as a proxy's error page, counts as an invalid error.
            StandardUserError err = new StandardUserError();
            try {
              err = DBClient.OBJECT_MAPPER.readValue(bodyStr, StandardUserError.class);
            } catch (IOException e) {
            }
            String message = err.isValid() ? err.message : "An unknown error occurred.";

            runCallbackOnMainThread(callback,
              false,
              null,
              message);
          }
        }
      });

    }

    /**
     * Deletes by local rowid only, whether or not serverID is set.
     */
    public void discard(ClientID cid) {
      SQLiteDatabase db = dbi.getWritableDatabase();

      db.execSQL("DELETE FROM " + name + " WHERE rowid = ?", new String[]{"" + cid.rowid});

      invalidateContents();
    }

    /**
     * INSERT OR REPLACE matches on the primary-key column: an existing row with the same key is
     * deleted and the object is inserted under a newly assigned rowid. Example: a row with rowid 7
     * and key 42, merged again with key 42, ends up under another rowid. Each object needs a
     * numeric key; a missing when_updated is stored as NULL.
     */
    public void mergeResult(JSONArray ary) {
      SQLiteDatabase db = dbi.getWritableDatabase();

      String query = "INSERT OR REPLACE INTO " + name + " (" + pk + ", when_updated, json)" +
        " VALUES (?, ?, ?)";
      SQLiteStatement stmt = db.compileStatement(query);

      for (int i = 0; i < ary.size(); ++i) {
        stmt.clearBindings();

        JSONObject jso = (JSONObject) ary.get(i);
        long id = longValue(jso.get(pk));
        Number when_updated = (Number) jso.get("when_updated");
        stmt.bindLong(1, id);

        if (when_updated != null) {
          stmt.bindLong(2, when_updated.longValue());
        } else {
          stmt.bindNull(2);
        }
        stmt.bindString(3, jso.toString());
        stmt.execute();
      }

      invalidateContents();
    }

    /**
     * A shallow merge: nested objects are replaced whole. Example: dst {a:1, b:2} with src
     * {b:null, c:3} becomes {a:1, c:3}.
     */
    private void updateJsonObject(JSONObject dst, JSONObject src) {
      for (Object k : src.keySet()) {
        if (src.get(k) == null) {
          dst.remove(k); // A null value removes the key from the object.
        } else {
          dst.put(k, src.get(k));
        }
      }
    }

    /**
     * Requires "_rowid" and removes it from data before storing. REPLACE with an explicit ROWID
     * keeps the row's identity. The key and when_updated columns mirror the JSON so queries on
     * them stay correct. If the key equals another row's key, SQLite deletes that other row.
     */
    private void updateRow(JSONObject data) {
      if (!data.containsKey("_rowid")) {
        throw new RuntimeException("Rowid not provided in updateRow");
      }
      long rowid = longValue(data.get("_rowid"));
      data.remove("_rowid");


      SQLiteDatabase db = dbi.getWritableDatabase();

      SQLiteStatement updateStatement = db.compileStatement("REPLACE INTO " + name + " (ROWID, json, " +
        pk + ", when_updated) VALUES (?, ?, ?, ?)");

      updateStatement.bindLong(1, rowid);
      updateStatement.bindString(2, data.toString());
      if (data.containsKey(pk)) {
        updateStatement.bindLong(3, longValue(data.get(pk)));
      } else {
        updateStatement.bindNull(3);
      }

      if (data.containsKey("when_updated")) {
        updateStatement.bindLong(4, longValue(data.get("when_updated")));
      } else {
        updateStatement.bindNull(4);
      }

      updateStatement.execute();

      invalidateContents();
    }

    private long longValue(Object o) {
      // Throws ClassCastException for a non-number and NullPointerException for a missing value.
      Number n = (Number) o;
      return n.longValue();
    }
  }

  // Get the definition for the table.
  public Table tableWithName(String name) {
    String pk = dbStructure.getTablePK(name);
    if (pk == null) {
      return null;
    }

    if (tableCache.containsKey(name)) {
      return tableCache.get(name);
    }

    Table t = new Table(name, pk, this);
    tableCache.put(name, t);
    return t;
  }


  public void invalidateAll() {
    // The first entry of each structure row is the table name.
    String[][] structure = dbStructure.getTables();
    for (int i = 0; i < structure.length; ++i) {
      String name = structure[i][0];
      Table t = tableWithName(name);
      t.invalidate();
    }
  }

  // Sync multiple tables.  The callback runs once all tables have finished syncing.
  public void syncTables(final String[] tableNames, final SyncCallback callback) {
    SyncCallback cb = new SyncCallback() {
      public void run(boolean success, JSONObject r, String message) {
        callback.run(success, r, message);
      }
    };

    SyncTracker st = new SyncTracker(tableNames.length, cb);
    for (int i = 0; i < tableNames.length; ++i) {
      Table t = tableWithName(tableNames[i]);
      t.syncLatestInBackground(st);
    }
  }

  // Rebuilds the HTTP client and API provider for the given s_id.
  // It is possible to pass null, if logout has occurred
  private void recreateDbClient(String s_id) {
    dbclient = new DBClient(getHostURI(), dbStructure.getClientVersion(), s_id);
    apiServiceProvider = new Retrofit.Builder()
      .baseUrl(getHostURI())
      .addConverterFactory(JacksonConverterFactory.create(DBClient.OBJECT_MAPPER))
      .client(dbclient.getOkHttpClient())
      .callbackExecutor(new Handler(context.getMainLooper())::post)
      .build();

  }

  /**
   * The client is rebuilt first, then the ID is committed synchronously so the next construction
   * restores it.
   */
  public void setSessionID(String sID) {
    recreateDbClient(sID);
    SharedPreferences settings = context.getSharedPreferences("DBLogin", Context.MODE_PRIVATE);

    settings.edit().putString("s_id", sID).commit();
  }

  /**
   * Besides the session ID, the stored key entries are removed. Cached table rows are not touched.
   */
  public void clearSessionID() {
    recreateDbClient(null);
    SharedPreferences settings = context.getSharedPreferences("DBLogin", Context.MODE_PRIVATE);
    settings.edit()
      .remove("s_id")
      .remove("device_keyset_id")
      .remove("privkey")
      .remove("server_pubkey")
      .remove("server_verkey")
      .commit();
  }

  public DBStructure getDbStructure() {
    return dbStructure;
  }

  public OpenHelper getDbi() {
    return dbi;
  }

  public String getHostURI() {
    return hostURI;
  }

  public DBClient getDBClient() {
    return dbclient;
  }

  public Context getContext() {
    return context;
  }

  public Retrofit getApiServiceProvider() {
    return apiServiceProvider;
  }

  // Implement super class SQLite implementation
  private static class OpenHelper extends SQLiteOpenHelper {
    private static OpenHelper instance;

    private DBStructure structure;

    /**
     * Synchronized so concurrent first calls still create a single helper.
     */
    public static synchronized OpenHelper getInstance(Context ctx, DBStructure structure) {
      if (instance == null) {
        instance = new OpenHelper(ctx, structure);
      }
      return instance;
    }

    private OpenHelper(Context ctx, DBStructure structure) {
      super(ctx, "dbcache.sqlite", null, structure.getDBVersion());
      this.structure = structure;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Creates each table with its key column, when_updated and json.
      String[][] tables = structure.tablesAndKeysForVersion(structure.getDBVersion());
      for (int i = 0; i < tables.length; ++i) {
        db.execSQL("CREATE TABLE " + tables[i][0] +
          " (" + tables[i][1] + " PRIMARY KEY, when_updated, json BLOB)");
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
      // The structure's own migration runs first. Each table is then checked against the expected
      // key and created if missing.
      structure.migrate(db, oldVer, newVer);

      String[][] tables = structure.tablesAndKeysForVersion(structure.getDBVersion());

      for (int i = 0; i < tables.length; ++i) {
        String name = tables[i][0];
        String pk = tables[i][1];
        boolean need_create = true;
        boolean need_destroy = false;

        // Each column of an existing table is checked. A key column named differently from the
        // expected key stops the loop with the table marked for drop and recreate, losing its
        // rows; otherwise the table is kept. No columns means the table does not exist and is
        // created. Example: a table keyed on "uid" when the structure now says "id" is dropped and
        // rebuilt empty.
        Cursor results = db.rawQuery("PRAGMA table_info(" + name + ")", null);
        while (results.moveToNext()) {
          need_destroy = true; // We have a table there.

          int pk_index = results.getColumnIndex("pk");
          int name_index = results.getColumnIndex("name");
          boolean is_pk = results.getInt(pk_index) != 0;

          String columnName = results.getString(name_index);

          if (is_pk && !columnName.equals(pk)) {
            // Wrong table.
            need_create = true;
            break;
          }

          need_destroy = false; // It's the right table. Keep it.
          need_create = false;
        }
        results.close();

        if (need_destroy) {
          db.execSQL("DROP TABLE " + name);
        }
        if (need_create) {
          db.execSQL("CREATE TABLE " + name +
            " (" + pk + " PRIMARY KEY, when_updated, json BLOB)");
        }
      }
    }
  }
}
