/*
 * Creates and rebuilds the SQLite file feeds.db at schema version 1. It holds a feeds table of
 * feed URLs with their etag and modified values, and an items table of entries tied to a feed by
 * the feed column. onCreate builds both tables on first open. onUpgrade drops and rebuilds them
 * through resetTables, so any version change discards every stored row.
 */
package com.bradanor.mobilemet.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class FeedDatabaseHelper extends SQLiteOpenHelper {
    public FeedDatabaseHelper(Context context) {
        // A null cursor factory selects the default cursor. Raising the version number makes the
        // next open run onUpgrade and wipe both tables.
        super(context, "feeds.db", null, 1);
    }

    /**
     * Drops both tables and recreates them empty. Its CREATE statements must stay identical to
     * those in onCreate, or rebuilt databases and fresh installs end up with different schemas.
     */
    public void resetTables(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS feeds;");
        database.execSQL("DROP TABLE IF EXISTS items;");

        String createFeeds = "CREATE TABLE feeds ("
                + "_id       INTEGER PRIMARY KEY,"
                + "url      TEXT UNIQUE, "
                + "etag     TEXT,"
                + "modified TEXT"
                + ");";
        database.execSQL(createFeeds);

        // UNIQUE (guid, feed) with ON CONFLICT IGNORE makes an insert of a guid already stored for
        // the same feed do nothing instead of raising an error. The same guid under another feed
        // is still stored.
        String createItems = "CREATE TABLE items ("
                + "_id      INTEGER PRIMARY KEY,"
                + "guid     TEXT NOT NULL,"
                + "feed     INTEGER, "
                + "date     DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + "url TEXT,"
                + "icon TEXT,"
                + "title TEXT,"
                + "author TEXT,"
                + "content TEXT,"
                + "description TEXT,"
                + "category TEXT,"
                + "url_mimetype TEXT,"
                + "UNIQUE (guid,feed) ON CONFLICT IGNORE"
                + ");";
        database.execSQL(createItems);
    }

    // called when we do not have the db yet, create all the table here
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createFeeds = "CREATE TABLE feeds ("
                + "_id       INTEGER PRIMARY KEY,"
                + "url      TEXT UNIQUE, "
                + "etag     TEXT,"
                + "modified TEXT"
                + ");";
        db.execSQL(createFeeds);

        // date falls back to the current UTC time as text when an insert does not supply it.
        String createItems = "CREATE TABLE items ("
                + "_id      INTEGER PRIMARY KEY,"
                + "guid     TEXT NOT NULL,"
                + "feed     INTEGER, "
                + "date     DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + "url TEXT,"
                + "icon TEXT,"
                + "title TEXT,"
                + "author TEXT,"
                + "content TEXT,"
                + "description TEXT,"
                + "category TEXT,"
                + "url_mimetype TEXT,"
                + "UNIQUE (guid,feed) ON CONFLICT IGNORE"
                + ");";
        db.execSQL(createItems);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        this.resetTables(database);
    }
}
