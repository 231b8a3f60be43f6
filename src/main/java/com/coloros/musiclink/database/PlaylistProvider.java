/*
 * Content provider over a single SQLite table named playlist in playlist.db. Only the playlist
 * path under the provider's authority matches, and query, insert, delete and update throw
 * IllegalStateException for any other URI. The helper is created in onCreate and each call opens
 * the writable database through it. applyBatch runs a list of operations inside one transaction,
 * so they are committed together or rolled back together.
 */
package com.coloros.musiclink.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

import app.music.MusicQuery;
import app.permission.Logger;

public class PlaylistProvider extends ContentProvider  {
    /**
     * Only the playlist path below maps to code 1; every other URI makes each operation throw.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set in onCreate; of all the methods, only applyBatch checks it for null.
     */
    public DatabaseHelper dbHelper;

    public class DatabaseHelper extends SQLiteOpenHelper{
        public DatabaseHelper(Context context) {
            // Schema version 1; because onUpgrade and onDowngrade are empty, a version change
            // leaves the existing table as it is, and a downgrade does not throw the base class's
            // default exception.
            super(context, "playlist.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // When an insert leaves out duration or size, they take the value 0.
            sqLiteDatabase.execSQL("CREATE TABLE playlist (_id Integer PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, _display_name TEXT," +
                    "album TEXT," +
                    "path TEXT,"+
                    "artist TEXT,"+
                    "duration long DEFAULT 0 ," +
                    "size long DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }


    static {
        URI_MATCHER.addURI("com.coloros.musiclink.playlist.provider", "playlist", 1);
    }

    @Override
    public boolean onCreate() {
        this.dbHelper = new DatabaseHelper(getContext());
        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // An optional limit parameter becomes the SQL LIMIT, for example playlist?limit=20 returns
        // at most 20 rows; without the parameter it is null and no limit applies.
        String limit = uri.getQueryParameter("limit");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor cursor = null;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                qb.setTables("playlist");
                break;
            default:
                throw new IllegalStateException("query Unknown URL: " + uri.toString());
        }
        try {
            // An IllegalStateException here is logged and the method returns null, so callers must
            // be ready for a null cursor.
            cursor = qb.query(db, projection, selection, args, null, null, order, limit);
        } catch(IllegalStateException e) {
            Logger.d("PlaylistProvider", "query Exception!", e);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri newUri = null;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Long rowId = null;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                // db.insert returns -1 when the row cannot be inserted, and that value is then
                // appended as the id.
                rowId = db.insert("playlist", null, contentValues);
                // The returned URI is built from MusicQuery.PLAYLIST_URI, not from the URI that
                // was passed in.
                newUri = ContentUris.withAppendedId(MusicQuery.PLAYLIST_URI, rowId.longValue());
                break;
            default:
                throw new IllegalStateException("insert Unknown URL: " + uri.toString());
        }
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        int url = URI_MATCHER.match(uri);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException("Couldn't open database for " + uri);
        } else {
            switch(url) {
                case 1:
                    try {
                        // An error here is logged and passed on, so a failed delete is not
                        // mistaken for no match.
                        rows = db.delete("playlist", selection, selectionArgs);
                    } catch (Throwable error) {
                        Logger.e("PlaylistProvider", "delete error:" + error);
                        throw error;
                    }
                    return rows;
                default:
                    throw new IllegalStateException("Unknown URL: " + uri.toString());
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        int url = URI_MATCHER.match(uri);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException("Couldn't open database for " + uri);
        } else {
            switch(url) {
                case 1:
                   // As with delete, errors from update propagate to the caller.
                   count = db.update("playlist", values , selection, selectionArgs);
                    return count;
                default:
                    throw new IllegalStateException("Unknown URL: " + uri.toString());
            }
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // With no helper or no database, the method returns null instead of an array of results.
        SQLiteDatabase db = this.dbHelper == null ? null : this.dbHelper.getWritableDatabase();
        if (db == null) {
            return null;
        } else {
            // Every operation runs in this one transaction; if any apply throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back all of the earlier
            // operations.
            db.beginTransaction();

            ContentProviderResult[] results;
            try {
                int numOperations = operations.size();
                results = new ContentProviderResult[numOperations];

                for(int i = 0; i < numOperations; ++i) {
                    // Each operation receives the results so far and its own index, so it can
                    // refer back to earlier results, such as an id inserted by operation 0.
                    results[i] = operations.get(i).apply(this, results, i);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return results;
        }
    }
}
