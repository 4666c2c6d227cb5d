/*
 * Stores and publishes the pref_toggle_screen_reader preference in an "alexa" table reached
 * through the shared ProfileDatabaseHelper database. An insert or update first checks that the
 * value is 0 or 1. It then writes the row and notifies observers. If the screen reader's current
 * state differs from the new value, it sends a toggle intent. Last, it broadcasts
 * SETTINGS_UPDATED, limited to holders of a permission. A SettingsObserver registered in onCreate
 * watches LoganProvider's prefs rows and copies any change to a name listed in alexaDefaults into
 * this table, then broadcasts it. All database work holds the read lock of
 * ProfileDatabaseHelper.lock, and onDatabaseChanged swaps in a new dbHelper when this provider is
 * notified as a registered listener.
 */
package com.amazon.logan.provider;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.utils.AccessibilityToggleService;

import app.dialogs.AccessibilityServiceHelper;
import app.dialogs.BuildUtils;
import app.dialogs.JapaneseHelper;
import app.dialogs.SystemUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AlexaVoiceSettingsProvider extends ContentProvider implements ProfileDatabaseHelper.DatabaseChangeListener {
    public static final boolean DEBUG = BuildUtils.isDevBuild;
    private static final String ALEXA_TABLE = "alexa";

    /**
     * Match code for the table URI; URI_MATCHER returns NO_MATCH (-1) for anything else, which
     * insert and update reject.
     */
    private static final int ALEXA = 1;

    private static final String LOG_TAG = "AlexaVoiceSettingsProvider_Logan";

    @NonNull
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    public SettingsObserver observer;

    static {
        // Only the bare "alexa" path is registered, so a row URI such as ".../alexa/3" does not
        // match and is rejected by insert and update.
        URI_MATCHER.addURI("com.amazon.logan.provider.AlexaVoiceSettingsProvider", "alexa", ALEXA);
    }

    /**
     * Validate preference value.
     *
     * <p> Alexa preferences support only a value column. Verify the value exists in the input and is
     * within the supported range.
     *
     * @param name the preference name
     * @param values the {@link ContentValues} here
     * @param valuesToUpsert the destination {@link ContentValues}
     */
    public static void validatePreference(String name, ContentValues values, ContentValues valuesToUpsert) {
        // Only pref_toggle_screen_reader is checked and copied; any other name leaves
        // valuesToUpsert untouched, and a null name throws NullPointerException from the String
        // switch.
        switch (name) {
            case "pref_toggle_screen_reader":
                Long value = values.getAsLong("value");
                // getAsLong yields null when the key is missing or cannot be read as a Long, so a
                // missing value, 2 or -1 all throw here, while 0 and 1 pass.
                if (Objects.isNull(value) || (value != 1 && value != 0)) {
                    throw new IllegalArgumentException(
                            String.format("Unsupported value %s for preference %s", value, name));
                }
                valuesToUpsert.put("value", value);
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors changes from LoganProvider's prefs rows into the alexa table, using the enclosing
     * provider's dbHelper and broadcastSettingUpdate.
     */
    public final class SettingsObserver extends ContentObserver {
        public final Context context;
        public SettingsObserver(Context context) {
            // A null Handler means onChange is called directly on the notifying thread instead of
            // being posted to a looper.
            super(null);
            this.context = context;
        }

        @Override
        public final void onChange(boolean selfChange, @Nullable Uri uri) {
            String.format("onChange %b %s", selfChange, uri);
            // A change notified on the bare /prefs URI (an update or delete by selection) names no
            // row to mirror.
            if (uri == null || uri.getPathSegments().size() < 2) {
                return;
            }
            // Holding a client on the changed URI keeps its provider acquired while the row is
            // read; it is released in the finally block.
            ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(uri);
            if (provider != null) {
                ReentrantReadWriteLock lock = ProfileDatabaseHelper.lock;
                lock.readLock().lock();
                try {
                    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
                    // For ".../prefs/12" the segments are ["prefs", "12"], giving prefId 12; a
                    // segment that is not an int throws NumberFormatException.
                    Integer prefId = Integer.parseInt(uri.getPathSegments().get(1));
                    Pair<String, String> pref = dbHelper.getPrefById(writableDatabase, prefId);
                    // Only preferences with an entry in alexaDefaults are mirrored; changes to any
                    // other prefs row are ignored.
                    if (pref.first != null && ProfileDatabaseHelper.alexaDefaults.containsKey(pref.first)) {
                        String normalizedValue = JapaneseHelper.normalizeBoolean(pref.second);
                        SQLiteDatabase readableDatabase;
                        // Falls back to the readable database when no writable one is returned.
                        if (writableDatabase == null) {
                            readableDatabase = dbHelper.getReadableDatabase();
                        } else {
                            readableDatabase = writableDatabase;
                        }
                        // Look up the value currently stored for this preference (id is -1 when absent).
                        Pair<Integer, String> stored = ProfileDatabaseHelper.readFirstRow(
                                readableDatabase.rawQuery(ProfileDatabaseHelper.alexaByNameQuery, new String[]{pref.first}));
                        // Skips the write and broadcast only when a row exists and already holds
                        // the same normalized text, so repeated identical changes produce a single
                        // broadcast.
                        if (-1 != stored.first && stored.second.equals(normalizedValue)) {
                            // Stored value is already up to date.
                        } else {
                            String.format("Updating alexa setting %s to %s", pref.first, normalizedValue);
                            // The upsert is keyed on the name column, so the alexa table keeps one
                            // row per preference name.
                            ProfileDatabaseHelper.upsertPref(writableDatabase, ALEXA_TABLE, "name", pref.first,
                                    normalizedValue);
                            // The broadcast names the alexa table URI, not the prefs row that
                            // triggered it.
                            broadcastSettingUpdate(Uri.parse("content://com.amazon.logan.provider" +
                                    ".AlexaVoiceSettingsProvider/alexa"), pref.first, normalizedValue);
                        }
                    }
                } finally {
                    // The client is released and the lock dropped even when parsing or the
                    // database calls throw.
                    provider.release();
                    lock.readLock().unlock();
                }
            }
        }
    }

    /**
     * Reassigned by onDatabaseChanged, so methods read the field on each call rather than caching
     * it.
     */
    public ProfileDatabaseHelper dbHelper;

    @Override
    public final boolean onCreate() {
        observer = new SettingsObserver(getContext());
        // notifyForDescendants is true, so changes on "prefs/<id>" row URIs reach the observer,
        // and those are the only ones it acts on.
        getContext().getContentResolver().registerContentObserver(Uri.parse("content://" + LoganProvider.class.getName() + "/prefs"), true, observer);
        // The flag passed is whether the device runs API level 34 or later; onDatabaseChanged
        // always passes false.
        this.dbHelper = ProfileDatabaseHelper.getInstanceForProfile(this.getContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
        // Inserted at index 0 of the shared listener list rather than appended.
        ProfileDatabaseHelper.listeners.add(0, this);
        return true;
    }

    @Override // com.amazon.logan.provider.ProfileDatabaseHelper.DatabaseChangeListener
    public final void onDatabaseChanged() {
        this.dbHelper = ProfileDatabaseHelper.getInstanceForProfile(this.getContext(), false);
    }

    @Override // android.content.ContentProvider
    public final int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Rows in the alexa table cannot be deleted through this provider.
        throw new UnsupportedOperationException("This operation is not supported");
    }

    @Override // android.content.ContentProvider
    public final String getType(@NonNull Uri uri) {
        throw new UnsupportedOperationException("This operation is not supported");
    }

    @Override // android.content.ContentProvider
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        ReentrantReadWriteLock lock = ProfileDatabaseHelper.lock;
        lock.readLock().lock();
        try {
            String.format("insert %s %s", uri, values);
            if (URI_MATCHER.match(uri) != ALEXA) {
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            String name = values.getAsString("name");
            // Only names listed in alexaDefaults are accepted; the lookup happens before any
            // database access.
            if (!ProfileDatabaseHelper.alexaDefaults.containsKey(name)) {
                throw new IllegalArgumentException(String.format("Unsupported preference:%s", name));
            }
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            ContentValues valuesToUpsert = new ContentValues();
            valuesToUpsert.put("name", name);
            // A known name other than pref_toggle_screen_reader falls through without writing, and
            // the request URI is returned unchanged.
            switch (name) {
                case "pref_toggle_screen_reader":
                    validatePreference(name, values, valuesToUpsert);
                    // CONFLICT_REPLACE replaces a conflicting row instead of failing. The returned
                    // row id is appended to the URI: id 3 gives ".../alexa/3", and a failed insert
                    // returns -1, giving ".../alexa/-1".
                    long id = writableDatabase.insertWithOnConflict(ALEXA_TABLE, null, valuesToUpsert,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    Uri _uri = Uri.parse(uri + "/" + id);
                    Long value = values.getAsLong("value");
                    Context context = getContext();
                    context.getContentResolver().notifyChange(_uri, null);
                    // validatePreference already limited value to 0 or 1, so 1 means on and 0
                    // means off.
                    boolean newState = value.equals(1L);
                    // Keep the accessibility service state in line with the stored preference.
                    if (AccessibilityServiceHelper.isScreenReaderEnabled(getContext()) != newState) {
                        AccessibilityToggleService.sendToggleIntent(getContext(), false);
                    }
                    // The broadcast carries the request URI, because uri is replaced by the row
                    // URI only after this call.
                    broadcastSettingUpdate(uri, name, value);
                    uri = _uri;
                    break;
                default:
            }
            String.format("insert ret %s", uri);
            return uri;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override // android.content.ContentProvider
    @NonNull
    public final Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ReentrantReadWriteLock lock = ProfileDatabaseHelper.lock;
        lock.readLock().lock();
        try {
            if (DEBUG) {
                new StringBuilder("query " + uri + " ");
                if (projection != null) {
                    Arrays.toString(projection);
                }
                if (selectionArgs != null) {
                    Arrays.toString(selectionArgs);
                }
            }
            // The URI is not matched here, so any URI addressed to this provider reads the alexa
            // table, with the caller's projection, selection and sort order.
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(ALEXA_TABLE);
            // Strict mode makes SQLiteQueryBuilder validate the caller's selection before running
            // it.
            builder.setStrict(true);
            Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

            // Make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override // android.content.ContentProvider
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        ReentrantReadWriteLock lock = ProfileDatabaseHelper.lock;
        lock.readLock().lock();
        try {
            if (DEBUG) {
                new StringBuilder(String.format("update %s %s %s ", uri, values, selection));
                if (selectionArgs != null) {
                    // Arguments are ignored because the selection is rebuilt below from the
                    // preference name alone.
                    Log.w(LOG_TAG, "update() has non-null selectionArgs parameter, which will be ignored.");
                    Arrays.toString(selectionArgs);
                }
            }
            if (URI_MATCHER.match(uri) != ALEXA) {
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            // The preference to update is the first known preference name found in the selection.
            String name = null;
            // A selection such as "name='pref_toggle_screen_reader'" contains the key and selects
            // it; if several keys appear, the map's iteration order decides which one wins.
            for (String key : ProfileDatabaseHelper.alexaDefaults.keySet()) {
                if (selection != null && selection.contains(key)) {
                    name = key;
                    break;
                }
            }
            if (name == null) {
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            ContentValues valuesToUpsert = new ContentValues();
            switch (name) {
                case "pref_toggle_screen_reader":
                    validatePreference(name, values, valuesToUpsert);
                    break;
                default:
                    return 0;
            }
            // The caller's selection only picks the preference; the WHERE clause actually run is
            // name='<key>'.
            selection = String.format("%s='%s'", "name", name);
            // Only an existing row is updated; when none exists, 0 is returned with no
            // notification, toggle or broadcast.
            int updatedRows = writableDatabase.update(ALEXA_TABLE, valuesToUpsert, selection, null);
            if (updatedRows > 0) {
                Long value = values.getAsLong("value");
                getContext().getContentResolver().notifyChange(uri, null);
                boolean newState = value.equals(1L);
                if (AccessibilityServiceHelper.isScreenReaderEnabled(getContext()) != newState) {
                    AccessibilityToggleService.sendToggleIntent(getContext(), false);
                }
                broadcastSettingUpdate(uri, name, value);
            }
            return updatedRows;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Sends SETTINGS_UPDATED with the uri and name extras, plus a typed "value" extra chosen from
     * the value's runtime class; any other type, such as Double, is sent without a value extra.
     * Returns early when the provider has no Context.
     */
    public final void broadcastSettingUpdate(@NonNull Uri uri, String name, @NonNull Object value) {
        if (getContext() == null) {
            return;
        }

        String.format("broadcast %s %s %s", uri, name, value);
        Intent intent = new Intent();
        intent.setAction("com.amazon.settings.action.SETTINGS_UPDATED");
        intent.putExtra("uri", uri.toString());
        intent.putExtra("name", name);
        switch (value.getClass().getSimpleName()) {
            case "String":
                intent.putExtra("value", (String) value);
                break;
            case "Integer":
                intent.putExtra("value", (Integer) value);
                break;
            case "Boolean":
                intent.putExtra("value", (Boolean) value);
                break;
            case "Long":
                intent.putExtra("value", (Long) value);
                break;
            default:
                break;
        }

        // The receiver permission name differs between device types.
        String permission;
        if (SystemUtils.isKnightDevice()) {
            permission = "com.amazon.settings.permission.ALEXA.SETTINGS_SERVICE";
            String.format("Sending broadcast using %s", permission);
        } else {
            permission = "com.amazon.settings.permission.ALEXA_SETTINGS_SERVICE";
            String.format("Sending broadcast using %s", permission);
        }
        // Only receivers holding the chosen permission get the broadcast.
        getContext().sendBroadcast(intent, permission);
    }
}
