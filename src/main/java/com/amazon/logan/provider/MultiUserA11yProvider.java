/*
 * Keeps string key/value preferences in a single "multiUser" SQLite table and serves them through
 * a content provider, so callers read and write them via the content resolver. getStringPref and
 * putStringPref build those resolver calls, and insert and query open a new MultiUserDbHelper
 * database on each call. Writes replace a conflicting row and notify observers of the new row's
 * URI. Reads register their cursor for change notifications on the queried URI. delete and update
 * change nothing and report zero rows.
 */
package com.amazon.logan.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialogs.BuildUtils;

import db.MultiUserDbHelper;

import java.util.Objects;

public class MultiUserA11yProvider extends ContentProvider {
    /**
     * Set from BuildUtils.isDevBuild once, when the class loads; it gates the per-call blocks
     * below that only run on dev builds.
     */
    public static final boolean DEBUG;

    static {
        DEBUG = BuildUtils.isDevBuild;
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        if (DEBUG) {
            Objects.toString(Process.myUserHandle());
            Objects.toString(uri);
            Objects.toString(contentValues);
        }
        SQLiteDatabase writableDatabase = new MultiUserDbHelper(getContext()).getWritableDatabase();
        // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint replaces the old row
        // instead of failing. On an error the returned id is -1.
        long rowId = writableDatabase.insertWithOnConflict("multiUser", null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
        writableDatabase.close();
        Uri insertedUri = Uri.parse(uri + "/" + rowId);
        getContext().getContentResolver().notifyChange(insertedUri, null);
        return insertedUri;
    }

    @Override
    public final int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @NonNull
    @Override
    public final Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (DEBUG) {
            Objects.toString(Process.myUserHandle());
            Objects.toString(uri);
        }
        SQLiteDatabase readableDatabase = new MultiUserDbHelper(getContext()).getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("multiUser");
        // Projection, selection, arguments and sort order pass straight through, with no grouping
        // or having clause. The database is left open because the returned cursor still reads from
        // it, and the caller must close the cursor.
        Cursor query = queryBuilder.query(readableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
        query.setNotificationUri(getContext().getContentResolver(), uri);
        return query;
    }

    @Nullable
    @Override
    public final String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    public static String getStringPref(@NonNull Context context, String key) {
        String value = null;
        if (DEBUG) {
            Objects.toString(Process.myUserHandle());
        }
        Cursor query = context.getContentResolver().query(Uri.parse("content://com.amazon.logan.provider.MultiUserA11yProvider/multiUser"), new String[]{"value"}, "key=?", new String[]{key}, null);
        if (query != null) {
            // A value is returned only when exactly one row matches. Zero rows and duplicate keys
            // both leave value null.
            boolean hasSingleRow = query.getCount() == 1;
            if (hasSingleRow) {
                query.moveToFirst();
                value = query.getString(0);
            }
            query.close();
        } else {
            // A null cursor is logged with the current user handle, and the method returns null.
            Log.e("MultiUserA11yProvider", Process.myUserHandle() + " MultiUserA11yProvider.getStringPref - cursor was null!");
        }
        return value;
    }

    /**
     * Goes through the content resolver, so the write reaches this provider's insert: a
     * conflicting row is replaced and observers are notified of the row URI.
     */
    public static void putStringPref(@NonNull Context context, String key, String value) {
        if (DEBUG) {
            Objects.toString(Process.myUserHandle());
        }
        Uri uri = Uri.parse("content://com.amazon.logan.provider.MultiUserA11yProvider/multiUser");
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);
        context.getContentResolver().insert(uri, contentValues);
    }
}
