/*
 * Keeps three SQLite tables in prefs.db: options maps a name to a text value, auth holds one
 * access key and secret per host and application key, and places holds rows with an auto-increment
 * id. getOptions is also where seeding happens. The first time it finds no marker option, it
 * writes the built-in key pair into auth through storeAuth. generateNewAuthKeys can later
 * overwrite that pair for the same host and key, and getAuth and getAlertCredentials always read
 * whichever pair was written last.
 */
package com.bradanor.mobilemet.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own settings in prefs.db: named options, the saved places, and the access key pair
 * the app holds for each data host and application key.
 */
public class MyPrefsDatabase extends SQLiteOpenHelper {
    private static final String TAG = "MyPrefsDatabase";
    /** The key the app's built-in credentials are stored under, once. */
    private static final String OPTION_CREDENTIALS_SEEDED = "credentialsSeeded";

    /**
     * Supplies the string resources that name the built-in host and keys, and is handed to the
     * logger.
     */
    private final Context context;

    public MyPrefsDatabase(Context context) {
        super(context, "prefs.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when prefs.db does not exist yet, and it makes all three tables at
        // once.
        db.execSQL("CREATE TABLE options ("
                + "name  TEXT PRIMARY KEY,"
                + "value TEXT"
                + ");");
        // The composite key allows only one pair per host and application key, which is what lets
        // storeAuth replace a pair rather than add a second one.
        db.execSQL("CREATE TABLE auth ("
                + "host       TEXT NOT NULL,"
                + "app_key    TEXT NOT NULL,"
                + "access_key TEXT NOT NULL,"
                + "secret     TEXT NOT NULL,"
                + "PRIMARY KEY (host, app_key)"
                + ");");
        // AUTOINCREMENT stops ids from being reused after a delete, so a removed place's id never
        // comes back for a new place.
        db.execSQL("CREATE TABLE places ("
                + "_id     INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name    TEXT NOT NULL,"
                + "lat     REAL NOT NULL,"
                + "lon     REAL NOT NULL,"
                + "country TEXT"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---OPTIONS---

    /**
     * The stored options by name. On the first run it also stores the app's built-in
     * credentials, the private access key and its secret, for the data host and the app's key,
     * so that a key the server later refuses can be told apart from a newer one.
     */
    public Map<String, String> getOptions() {
        Map<String, String> options = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().query("options", new String[] {"name", "value"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                options.put(cursor.getString(0), cursor.getString(1));
            }
        }
        // The marker is the only guard: once it is stored, later calls never write the built-in
        // pair again, so a pair stored by generateNewAuthKeys is not overwritten. The pair is
        // written before the marker, so if the app fails between the two writes, the next call
        // writes the pair again as a replacement instead of leaving none.
        if (!options.containsKey(OPTION_CREDENTIALS_SEEDED)) {
            // The application object and its connector must already exist when this first runs.
            String secret = SybeMexApplication.getInstance().getBaronWebConnector().getPrivateAccessKeySecret();
            storeAuth(context.getString(R.string.hostName), context.getString(R.string.baronKeystoreKey),
                    context.getString(R.string.privateAccessKey), secret);
            setOption(OPTION_CREDENTIALS_SEEDED, "1");
            // Added by hand so the returned map matches the table without a second query.
            options.put(OPTION_CREDENTIALS_SEEDED, "1");
        }
        return options;
    }

    private void setOption(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // Because name is the primary key, a name already present gets its value replaced.
        getWritableDatabase().insertWithOnConflict("options", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---PLACES---

    /** Saves a place and returns its new id. */
    public String addPlace(String name, double lat, double lon, String country) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("country", country);
        // insertOrThrow throws an SQLException on failure instead of returning -1, so the id given
        // back is always a real row id. It is returned as text, the form deletePlace takes.
        return Long.toString(getWritableDatabase().insertOrThrow("places", null, values));
    }

    /**
     * The saved places in the order they were added, with the columns _id, name, lat, lon and
     * country in that order. The caller closes the cursor.
     */
    public Cursor getPlaces() {
        return getReadableDatabase().query("places", new String[] {"_id", "name", "lat", "lon", "country"},
                null, null, null, null, "_id");
    }

    /** Removes the saved place with the id. */
    public void deletePlace(String placeId) {
        // An id that matches no row deletes nothing and raises no error.
        getWritableDatabase().delete("places", "_id = ?", new String[] {placeId});
    }

    // ---CREDENTIALS---

    /**
     * The access key and its secret held for the host and application key; null when none is.
     */
    public Pair<String, String> getAuth(String hostName, String appKey) {
        try (Cursor cursor = getReadableDatabase().query("auth", new String[] {"access_key", "secret"},
                "host = ? AND app_key = ?", new String[] {hostName, appKey}, null, null, null)) {
            // The primary key allows at most one matching row, and an empty cursor gives null.
            return cursor.moveToFirst() ? new Pair<>(cursor.getString(0), cursor.getString(1)) : null;
        }
    }

    /**
     * The credentials the alerts of a support request are told by: the same pair as getAuth.
     */
    public Pair<String, String> getAlertCredentials(String hostName, String appKey) {
        return getAuth(hostName, appKey);
    }

    private void storeAuth(String hostName, String appKey, String accessKey, String secret) {
        ContentValues values = new ContentValues();
        values.put("host", hostName);
        values.put("app_key", appKey);
        values.put("access_key", accessKey);
        values.put("secret", secret);
        // CONFLICT_REPLACE replaces any row with the same host and app_key.
        getWritableDatabase().insertWithOnConflict("auth", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Asks the keystore, through the connector's keystore target, for a new key pair for the
     * connector's application key and stores it for the host and appKey, in place of the one
     * held. Blocks on the network: call it off the main thread. The pair held stays when the
     * keystore gives none.
     */
    public void generateNewAuthKeys(String appKey, String hostName) {
        // The parameters come appKey first, the reverse of getAuth; storeAuth below takes them
        // host first.
        try {
            BaronWebConnector connector = SybeMexApplication.getInstance().getBaronWebConnector();
            Map<String, String> body = new HashMap<>();
            body.put("open_shared_key_secret", connector.getKeystoreOpenSecret());
            // A fresh 32-character context for each request: a random UUID's 36 characters minus
            // its four dashes.
            body.put("context", UUID.randomUUID().toString().replace("-", ""));
            // The bytes are decoded as UTF-8 and parsed as one JSON object; a body that is not an
            // object throws JSONException into the catch below.
            JSONObject reply = new JSONObject(new String(connector.fetchBlob("sharedkey", body,
                    BaronWebConnector.TargetServer.KEYSTORE, BaronWebConnector.Method.POST), StandardCharsets.UTF_8));
            String key = reply.optString("key", null);
            String secret = reply.optString("secret", null);
            // Both fields must be present: half a pair is never stored, and the held pair stays.
            if (key == null || secret == null) {
                Logger.eLog(TAG, "The keystore gave no keys: " + reply, context);
                return;
            }
            storeAuth(hostName, appKey, key, secret);
        } catch (IOException | JSONException e) {
            // Failures are only logged, so the caller gets no sign of them and the held pair
            // stays.
            Logger.eLog(TAG, "The keystore can't be reached: " + e.getMessage(), context);
        }
    }
}
