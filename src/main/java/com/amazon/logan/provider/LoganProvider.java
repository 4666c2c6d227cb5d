/*
 * Serves two tables from the shared ProfileDatabaseHelper database: prefs and orientation_text.
 * Each can be addressed as a whole or by a numeric row id. The public ContentProvider methods take
 * the read lock of ProfileDatabaseHelper.lock, dispatch on URI_MATCHER to a per-table helper, and
 * release the lock in finally. Each helper gets a database from dbHelper, runs the SQL and
 * notifies change on the affected URI. For row URIs, the id from the path is combined with any
 * caller selection by AND. Row-level notifications on prefs are what AlexaVoiceSettingsProvider's
 * observer mirrors into its alexa table.
 */
package com.amazon.logan.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialogs.BuildUtils;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LoganProvider extends ContentProvider implements ProfileDatabaseHelper.DatabaseChangeListener {
    public static final boolean DEBUG = BuildUtils.isDevBuild;
    private static final String PREF_TABLE = "prefs";
    private static final String ORIENTATION_TEXT_TABLE = "orientation_text";
    /**
     * Match codes; the static block registers the same values 1 to 4 as literals, so the two must
     * stay in step.
     */
    private static final int PREFS = 1;
    private static final int PREFS_ID = 2;
    private static final int ORIENTATION_TEXT = 3;
    private static final int ORIENTATION_TEXT_ID = 4;
    @NonNull
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public ProfileDatabaseHelper dbHelper;

    static {
        URI_MATCHER.addURI("com.amazon.logan.provider.LoganProvider", "prefs", 1);
        // "#" matches only a numeric segment: "prefs/7" gives PREFS_ID, while "prefs/abc" gives
        // NO_MATCH.
        URI_MATCHER.addURI("com.amazon.logan.provider.LoganProvider", "prefs/#", 2);
        URI_MATCHER.addURI("com.amazon.logan.provider.LoganProvider", "orientation_text", 3);
        URI_MATCHER.addURI("com.amazon.logan.provider.LoganProvider", "orientation_text/#", 4);
    }

    /**
     * For an id URI, the row id is ANDed with any caller selection. For example,
     * "orientation_text/5" with selection "lang=?" runs "_id=5 AND (lang=?)". An id too large for
     * an int throws NumberFormatException.
     */
    public final int deleteOrientationText(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int count;
        switch (URI_MATCHER.match(uri)) {
            case ORIENTATION_TEXT:
                // A null or empty selection on the table URI deletes every row.
                count = database.delete(ORIENTATION_TEXT_TABLE, selection, selectionArgs);
                break;
            case ORIENTATION_TEXT_ID:
                // Delete the specific member in the database specified by ID
                String id = uri.getPathSegments().get(1);
                if (TextUtils.isEmpty(selection)) {
                    count = database.delete(ORIENTATION_TEXT_TABLE, "_id=" + Integer.parseInt(id), null);
                } else {
                    selection = "_id=" + Integer.parseInt(id) + " AND (" + selection + ")";
                    count = database.delete(ORIENTATION_TEXT_TABLE, selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notifies on the request URI even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Same logic as deleteOrientationText, but on the prefs table. A delete on bare "prefs"
     * notifies a URI that AlexaVoiceSettingsProvider's observer ignores.
     */
    public final int deletePrefs(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int count;
        switch (URI_MATCHER.match(uri)) {
            case PREFS:
                count = database.delete(PREF_TABLE, selection, selectionArgs);
                break;
            case PREFS_ID:
                // Delete the specific member in the database specified by ID
                String id = uri.getPathSegments().get(1);
                if (TextUtils.isEmpty(selection)) {
                    count = database.delete(PREF_TABLE, "_id=" + Integer.parseInt(id), null);
                } else {
                    selection = "_id=" + Integer.parseInt(id) + " AND (" + selection + ")";
                    count = database.delete(PREF_TABLE, selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @NonNull
    public final Uri insertOrientationText(Uri uri, ContentValues values) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Replaces a conflicting row. The id in an id URI is not used: "orientation_text/4"
        // inserting row 9 returns ".../orientation_text/4/9". A failed insert yields id -1.
        long id = database.insertWithOnConflict(ORIENTATION_TEXT_TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        Uri _uri = Uri.parse(uri + "/" + id);
        getContext().getContentResolver().notifyChange(_uri, null);
        return _uri;
    }

    @NonNull
    public final Uri insertPrefs(Uri uri, ContentValues values) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long id = database.insertWithOnConflict(PREF_TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        Uri _uri = Uri.parse(uri + "/" + id);
        // Notifying the new row URI lets observers of "prefs" with descendants, such as
        // AlexaVoiceSettingsProvider's SettingsObserver, find the changed row.
        getContext().getContentResolver().notifyChange(_uri, null);
        return _uri;
    }

    @Override // android.content.ContentProvider
    public final int delete(@NonNull Uri uri, String selection, @Nullable String[] selectionArgs) {
        // Holds the deleted row count returned by the helper, despite its name.
        int match;
        ReentrantReadWriteLock lock = ProfileDatabaseHelper.lock;
        lock.readLock().lock();
        try {
            if (DEBUG) {
                String.format("delete %s %s", uri.toString(), Arrays.toString(selectionArgs));
            }

            switch (URI_MATCHER.match(uri)) {
                case PREFS:
                case PREFS_ID:
                    match = deletePrefs(uri, selection, selectionArgs);
                    break;
                case ORIENTATION_TEXT:
                case ORIENTATION_TEXT_ID:
                    match = deleteOrientationText(uri, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            return match;
        } finally {
            lock.readLock().unlock();
        }
    }

    @NonNull
    public final Cursor queryOrientationText(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(ORIENTATION_TEXT_TABLE);
        switch (URI_MATCHER.match(uri)) {
            case ORIENTATION_TEXT:
                break;
            case ORIENTATION_TEXT_ID:
                // Adding the ID to the original query
                id = uri.getPathSegments().get(1);
                // SQLiteQueryBuilder ANDs this clause with the caller's selection, so
                // "orientation_text/5" returns row 5 only if it also matches the selection.
                builder.appendWhere("_id=" + Integer.parseInt(id));
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @NonNull
    public final Cursor queryPrefs(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(PREF_TABLE);
        switch (URI_MATCHER.match(uri)) {
            case PREFS:
                break;
            case PREFS_ID:
                // Adding the ID to the original query
                id = uri.getPathSegments().get(1);
                // Same id restriction as in queryOrientationText, applied to the prefs table.
                builder.appendWhere("_id=" + Integer.parseInt(id));
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    public final int updateOrientationText(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int count;
        switch (URI_MATCHER.match(uri)) {
            case ORIENTATION_TEXT:
                // A null selection updates every row in the table.
                count = database.update(ORIENTATION_TEXT_TABLE, values, selection, selectionArgs);
                break;
            case ORIENTATION_TEXT_ID:
                // For a two-segment row URI the last segment is the id, the same value that the
                // delete methods read with get(1).
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + Integer.parseInt(id);
                } else {
                    selection = "_id=" + Integer.parseInt(id) + " AND (" + selection + ")";
                }
                count = database.update(ORIENTATION_TEXT_TABLE, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override // android.content.ContentProvider
    @Nullable
    public final String getType(@NonNull Uri uri) {
        if (DEBUG) {
            String.format("getType %s", uri.toString());
        }
        // No MIME type is reported for any URI.
        return null;
    }

    public final int updatePrefs(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int count;
        switch (URI_MATCHER.match(uri)) {
            case PREFS:
                count = database.update(PREF_TABLE, values, selection, selectionArgs);
                break;
            case PREFS_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // With no caller selection, only the row id restricts the update, for example
                    // "_id=7".
                    selection = "_id=" + Integer.parseInt(id);
                } else {
                    selection = "_id=" + Integer.parseInt(id) + " AND (" + selection + ")";
                }
                count = database.update(PREF_TABLE, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notifies on the request URI; an update through "prefs/7" reaches observers of that row,
        // while a bare "prefs" update does not name a row.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override // android.content.ContentProvider
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        Uri _uri;
        ReentrantReadWriteLock lock = ProfileDatabaseHelper.lock;
        lock.readLock().lock();
        try {
            if (DEBUG) {
                String.format("insert %s %s", uri.toString(), values.toString());
            }
            int match = URI_MATCHER.match(uri);
            // Both the table and the id URI route to the same insert helper.
            switch (match) {
                case PREFS:
                case PREFS_ID:
                    _uri = insertPrefs(uri, values);
                    break;
                case ORIENTATION_TEXT:
                case ORIENTATION_TEXT_ID:
                    _uri = insertOrientationText(uri, values);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            if (DEBUG) {
                String.format("insert ret %s", _uri.toString());
            }
            return _uri;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override // android.content.ContentProvider
    public final boolean onCreate() {
        // The flag is whether the device runs API level 34 or later; onDatabaseChanged later
        // passes false.
        dbHelper = ProfileDatabaseHelper.getInstanceForProfile(getContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
        // Registers at index 0 of the shared list so that onDatabaseChanged replaces dbHelper.
        ProfileDatabaseHelper.listeners.add(0, this);
        return true;
    }

    @Override // com.amazon.logan.provider.ProfileDatabaseHelper.DatabaseChangeListener
    public final void onDatabaseChanged() {
        dbHelper = ProfileDatabaseHelper.getInstanceForProfile(getContext(), false);
    }

    @Override // android.content.ContentProvider
    @NonNull
    public final Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (DEBUG) {
            String.format("query %s", uri.toString());
        }
        Cursor queryOrientationText;
        ReentrantReadWriteLock lock = ProfileDatabaseHelper.lock;
        lock.readLock().lock();
        try {
            int match = URI_MATCHER.match(uri);
            switch (match) {
                case PREFS:
                case PREFS_ID:
                    queryOrientationText = queryPrefs(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                case ORIENTATION_TEXT:
                case ORIENTATION_TEXT_ID:
                    queryOrientationText = queryOrientationText(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            // Despite its name, this variable holds whichever table's cursor was chosen by the
            // match.
            return queryOrientationText;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override // android.content.ContentProvider
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, String selection, @Nullable String[] selectionArgs) {
        int match;
        ReentrantReadWriteLock lock = ProfileDatabaseHelper.lock;
        lock.readLock().lock();
        try {
            if (DEBUG) {
                String.format("update %s %s %s %s", uri.toString(), values.toString(), selection, Arrays.toString(selectionArgs));
            }
            // Same dispatch as delete and insert: both URI forms of a table go to one helper, and
            // anything else throws.
            switch (URI_MATCHER.match(uri)) {
                case PREFS:
                case PREFS_ID:
                    match = updatePrefs(uri, values, selection, selectionArgs);
                    break;
                case ORIENTATION_TEXT:
                case ORIENTATION_TEXT_ID:
                    match = updateOrientationText(uri, values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            return match;
        } finally {
            lock.readLock().unlock();
        }
    }
}
