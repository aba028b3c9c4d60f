/*
 * Exposes the feeds and items tables of FeedDatabaseHelper through a ContentProvider, mapping the
 * path feeds to code 1 and items to code 2. Each query, insert, update, delete and bulkInsert
 * resolves the URI to a table, runs the SQL on the helper's database and, after a change, notifies
 * the one root URI CONTENT_OBSERVER_URI. Cursors returned by query watch that same root URI, so a
 * change to either table tells every open cursor to reload. URIs matching neither path do nothing:
 * query and insert return null, while bulkInsert, update and delete return 0.
 */
package com.bradanor.mobilemet.models;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class FeedProvider extends ContentProvider {

    /**
     * Column names here must match the feeds table built by FeedDatabaseHelper; callers use them
     * as keys in ContentValues and in projections.
     */
    public static class Feeds {
        static public final Uri CONTENT_URI = Uri.parse("content://" + authority + "/feeds");

        public static final String _ID = "_id";
        public static final String URL = "url";
        public static final String ETAG = "etag";
        public static final String MODIFIED = "modified";
    }

    /**
     * Column names here must match the items table built by FeedDatabaseHelper.
     */
    public static class Items {
        static public final Uri CONTENT_URI = Uri.parse("content://" + authority + "/items");

        public static final String _ID = "_id";
        public static final String GUID = "guid";
        public static final String FEED = "feed";
        public static final String DATE = "date";
        public static final String URL = "url";
        public static final String URL_MIMETYPE = "url_mimetype";
        public static final String ICON = "icon";
        public static final String CATEGORY = "category";
        public static final String TITLE = "title";
        public static final String AUTHOR = "author";
        public static final String CONTENT = "content";
        public static final String DESCRIPTION = "description";
    }

    /**
     * Read by the static URIs and the matcher during class initialisation. It must equal the
     * authority this provider is registered under, or ContentResolver calls never reach it.
     */
    private static String authority = "com.wsil.android.weather.feedprovider";

    static public final Uri CONTENT_OBSERVER_URI = Uri.parse("content://" + authority);

    /**
     * Matches only the exact paths feeds and items under the authority; any other path, including
     * one with a row id appended, gives NO_MATCH.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "feeds", 1);
        uriMatcher.addURI(authority, "items", 2);

    }

    private FeedDatabaseHelper databaseHelper;

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {

        String table = null;
        // An unknown URI returns 0 before the database is even opened.
        switch (uriMatcher.match(uri)) {
            case 1:
                table = "feeds";
                break;
            case 2:
                table = "items";
                break;
            default:
                return 0;
        }

        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        int numberOfEntriesAdded = 0;
        long value = -1;
        try {
            // All rows go in one transaction. endTransaction commits only if
            // setTransactionSuccessful was reached, and otherwise rolls back.
            database.beginTransaction();
            for (ContentValues values : valuesArray) {

                // insert returns -1 when a row is not stored, for example when a feeds url already
                // exists. Such rows are left out of the count and the loop continues. Example:
                // three values with one rejected return 2 and log bulkInsert 2 / 3 records.
                value = database.insert(table, null, values);
                if (value != -1) {
                    numberOfEntriesAdded++;
                }

            }

            database.setTransactionSuccessful();
        } catch (SQLException e) {
        } finally {
            database.endTransaction();
        }

        Log.d("FeedProvider", String.format("bulkInsert %d / %d records", numberOfEntriesAdded, valuesArray.length));

        // Observers are notified only when at least one row was added.
        if (numberOfEntriesAdded > 0) {
            this.getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
        }

        return numberOfEntriesAdded;
    }

    public void clearDatabase() {
        // Drops and recreates both tables, so every feed and item is lost and row ids start over
        // from an empty table.
        this.databaseHelper.resetTables(this.databaseHelper.getWritableDatabase());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                // selection and selectionArgs pass straight to SQLite; a null selection deletes
                // every row of the table.
                count = this.databaseHelper.getWritableDatabase().delete("feeds", selection, selectionArgs);
                break;
            case 2:
                count = this.databaseHelper.getWritableDatabase().delete("items", selection, selectionArgs);
                break;
        }
        this.getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri uriResult = null;
        long rowID = -1;
        switch (uriMatcher.match(uri)) {
            case 1:
                rowID = this.databaseHelper.getWritableDatabase().insert("feeds", null, values);
                // The returned URI is the table's content URI with the row id appended, for
                // example row 7 gives .../feeds/7.
                uriResult = ContentUris.withAppendedId(Feeds.CONTENT_URI, rowID);
                // Only a positive row id, meaning a stored row, triggers a notification.
                if (rowID > 0) {
                    this.getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
                }
                break;
            case 2:
                rowID = this.databaseHelper.getWritableDatabase().insert("items", null, values);
                uriResult = ContentUris.withAppendedId(Items.CONTENT_URI, rowID);
                if (rowID > 0) {
                    this.getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);

                }
                break;
        }
        return uriResult;
    }

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database. The first getReadableDatabase or
        // getWritableDatabase call opens it, which also runs onCreate or onUpgrade.
        this.databaseHelper = new FeedDatabaseHelper(this.getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case 1:
                queryBuilder.setTables("feeds");
                break;
            case 2:
                queryBuilder.setTables("items");
                break;
            default:
                return null;
        }
        // groupBy and having are always null; the projection, selection and sortOrder come from
        // the caller unchanged.
        Cursor cursor = queryBuilder.query(this.databaseHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Every write notifies this root URI, so registering it here makes the cursor report a
        // change after any write to either table.
        cursor.setNotificationUri(this.getContext().getContentResolver(), CONTENT_OBSERVER_URI);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                // A null selection updates every row of the table.
                count = this.databaseHelper.getWritableDatabase().update("feeds", values, selection, selectionArgs);
                break;
            case 2:
                count = this.databaseHelper.getWritableDatabase().update("items", values, selection, selectionArgs);
                break;
        }


        this.getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
        return count;
    }


}
