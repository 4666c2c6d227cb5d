package com.amazon.logan.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import profile.ProfileHelper;
import app.dialogs.AccessibilityServiceHelper;
import app.dialogs.BuildUtils;
import app.dialogs.JapaneseHelper;
import app.dialogs.PlatformSettings;
import app.dialogs.SystemUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * SQLite helper holding the Logan preferences. On devices with multiple profiles each profile
 * gets its own database file, named after the profile id.
 */
public final class ProfileDatabaseHelper extends SQLiteOpenHelper {

    public static final boolean debug = BuildUtils.isDevBuild;
    private static final String TAG = "LoganDatabaseHelper";
    private static final String DATABASE_NAME = "loganDB";
    private static final int DATABASE_VERSION = 6;
    private static final String ALEXA_TABLE = "alexa";
    private static final String PREF_TABLE = "prefs";
    private static final String ORI_TABLE = "orientation_text";
    /**
     * Column order matters: readFirstRow reads column 0 as the integer _id and column 1 as the
     * value.
     */
    public final static String prefsByKeyQuery =
            String.format("SELECT %s,%s FROM %s WHERE %s=?", Tables._ID, Tables.COLUMN_VALUE, PREF_TABLE, Tables.COLUMN_NAME);
    /**
     * getPrefById reads column 0 as the key and column 1 as the value, so the select list must
     * keep this order.
     */
    public final static String prefsByIdQuery =
            String.format("SELECT %s,%s FROM %s WHERE %s=?", Tables.COLUMN_NAME, Tables.COLUMN_VALUE, PREF_TABLE, Tables._ID);
    public final static String alexaByNameQuery =
            String.format("SELECT %s,%s FROM %s WHERE %s=?", Tables._ID, Tables.COLUMN_VALUE, ALEXA_TABLE, Tables.ALEXA_NAME);
    private final static String alexaByIdQuery =
            String.format("SELECT %s,%s FROM %s WHERE %s=?", Tables.ALEXA_NAME, Tables.COLUMN_VALUE, ALEXA_TABLE, Tables._ID);
    /**
     * Keys that syncAlexaPrefs walks on every create and upgrade, each with the value written when
     * the key is in neither table.
     */
    public static final Map<String, String> alexaDefaults = new AlexaDefaults();
    /**
     * Set once cleanupProfileFiles has scanned the databases directory, so getInstanceForProfile
     * runs the scan at most once per process.
     */
    public static boolean cleanedUp;
    public final Context context;

    /**
     * Copy-on-write, so listeners can be added or removed while getInstanceForProfile is
     * iterating, without a ConcurrentModificationException.
     */
    public static final CopyOnWriteArrayList<DatabaseChangeListener> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * Held while the profile database files are renamed.
     */
    public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Volatile so the unsynchronized first null check in getInstanceForProfile sees a fully built
     * helper.
     */
    @GuardedBy("ProfileDatabaseHelper.class")
    @Nullable
    public static volatile ProfileDatabaseHelper instance = null;

    /**
     * Stores the active profile id. It is only set on devices which support multiple profiles.
     */
    @Nullable
    public static String profileId = null;

    private interface Tables {
        String _ID = "_id";
        String COLUMN_NAME = "key";
        String ALEXA_NAME = "name";
        String COLUMN_VALUE = "value";
        String PREFS_DIGEST = "digest";
    }

    /**
     * Filled by an instance initializer, so the map already holds its defaults when the static
     * field is assigned.
     */
    private static class AlexaDefaults extends HashMap<String, String> {
        {
            put("pref_toggle_screen_reader", "0");
        }
    }

    /**
     * Used to keep track of any registered listeners that should be called on database change.
     */
    public interface DatabaseChangeListener {
        void onDatabaseChanged();
    }

    public ProfileDatabaseHelper(@NonNull final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    /**
     * The file name is the base name plus the raw id, e.g. id "p1" opens "loganDBp1". An empty id
     * opens the plain "loganDB".
     */
    public ProfileDatabaseHelper(@NonNull final Context context, @NonNull final String profileId) {
        // Create a unique db name for each profile
        super(context, DATABASE_NAME + profileId, null, DATABASE_VERSION);

        this.context = context;
    }

    @NonNull
    public static ProfileDatabaseHelper getInstance(@NonNull final Context context) {
        return getInstanceForProfile(context,  false);
    }

    /**
     * If the device supports multiple profiles, and {@code useLatestActiveProfile} is
     * {@code true}, this will load the database connection for the profile which was stored
     * as the latest active one.
     * If it is {@code false}, and the device supports multiple profiles, this will load the database
     * connection for the currently active profile.
     * If the device does not support multiple profiles, this is irrelevant.
     * Returns the singleton instance, if it already exists.
     */
    @NonNull
    public static ProfileDatabaseHelper getInstanceForProfile(@NonNull final Context context, final boolean useLatestActiveProfile) {
        boolean databaseChanged = false;
        // Double-checked locking. Once an instance exists, the profile is not looked up again
        // until closeInstance clears it.
        if (null == instance) {
            synchronized (ProfileDatabaseHelper.class) {
                if (null == instance) {
                    // cleanupProfileFiles calls closeInstance, which locks this class again. That
                    // is allowed because Java monitors are reentrant.
                    if (SystemUtils.isFireTV() && !cleanedUp) {
                        cleanupProfileFiles(context);
                    }
                    if (SystemUtils.isFireTV()) {
                        // Many database files can exist, so decide which profile database to use.
                        final String newProfileId;
                        if (useLatestActiveProfile) {
                            // Retrieve the previous profile ID from the multi-user pref store.
                            final String aaProfileId = MultiUserA11yProvider.getStringPref(context.getApplicationContext(), "latest_active_profile_id");
                            // A missing stored id becomes "". renameDbForProfile then moves the
                            // current profile file back to "loganDB", and the helper opens
                            // "loganDB".
                            newProfileId = aaProfileId != null ? aaProfileId : "";
                        } else {
                            // Retrieve the current device profile ID.
                            newProfileId = PlatformSettings.getDeviceProfileId(context.getApplicationContext());
                        }

                        // If the new profile is different than current db profile (or the current db is null),
                        // then change the db.
                        if (!newProfileId.equals(profileId)) {

                            // Only report a change if a profile was set before.
                            if (null != profileId) {
                                databaseChanged = true;
                            }
                            // Must run before profileId is reassigned. The empty-id branch of
                            // renameDbForProfile reads the old profileId to find the file to move
                            // back.
                            renameDbForProfile(context.getApplicationContext(), newProfileId);
                            profileId = newProfileId;
                            // Persist the current profile ID for the next start of the application.
                            MultiUserA11yProvider.putStringPref(context, "latest_active_profile_id", newProfileId);
                        }
                        // Create the db with the new profileID.
                        instance = new ProfileDatabaseHelper(context.getApplicationContext(), profileId);
                    } else {
                        instance = new ProfileDatabaseHelper(context.getApplicationContext());
                    }

                    // Listeners run while the class lock is held and after instance is assigned,
                    // so a listener calling getInstance gets the new helper.
                    if (databaseChanged) {
                        for (final DatabaseChangeListener listener : listeners) {
                            listener.onDatabaseChanged();
                        }
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Renames the database files on a profile change. For a non-empty {@code newProfileId},
     * an existing {@code loganDB} file is renamed to {@code loganDB<newProfileId>} and the profile
     * handler is informed. For an empty {@code newProfileId}, the file of the current profile is
     * renamed back to {@code loganDB}.
     */
    public static void renameDbForProfile(@NonNull final Context context, @Nullable final String newProfileId) {
        // Base path of the unsuffixed file. Profile files are this path plus the id appended.
        String path = context.getDatabasePath(DATABASE_NAME).getPath();
        if (newProfileId.isEmpty()) {
            // With no known current profile there is no suffixed file to move back.
            if (profileId != null) {
                // Rename loganDB<profileId> back to loganDB.
                final String profileDbPath = path + profileId;

                final File originalDb = new File(profileDbPath);
                // A failed rename is only logged. The caller still switches profileId and opens a
                // helper by name.
                if (!originalDb.renameTo(new File(path))) {
                    Log.e(TAG, "originalDb was not successfully renamed in profileRenamer");
                }
            } else if (debug) {
                Log.w(TAG, "Returning from ensurePreferencesPreserved because of null or empty newProfileId");
            }
        } else {
            // Rename original loganDB to loganDB{newProfileId}.
            File loganDB = new File(path);
            // Without an unsuffixed file there is nothing to migrate, and the profile handler is
            // not messaged.
            if (!loganDB.exists()) {
                return;
            }
            final String file = path + newProfileId;
            final File originalDb = new File(path);
            if (!originalDb.renameTo(new File(file))) {
                Log.e(TAG, "originalDb was not successfully renamed in profileRenamer");
            }
            // Inform the profile handler about the switch.
            final Handler profileHandler = ProfileHelper.getInstance().handler;
            // Sent with what 0 and the context as obj, even when the rename above failed.
            profileHandler.sendMessage(Message.obtain(profileHandler, 0, context));
        }
    }

    /**
     * Expects column 0 to be an int id and column 1 a string. With a null or empty cursor it
     * returns (-1, null), and callers treat -1 as "row absent". The cursor is always closed.
     */
    @NonNull
    public static Pair<Integer, String> readFirstRow(@Nullable final Cursor cursor) {
        Integer keyId = -1;
        String value = null;
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    keyId = cursor.getInt(0);
                    value = cursor.getString(1);
                }
            } finally {
                cursor.close();
            }
        }

        return new Pair<>(keyId, value);
    }

    /**
     * A null db falls back to getReadableDatabase. Returns (null, null) when no row has this id.
     */
    @NonNull
    public final Pair<String, String> getPrefById(@Nullable final SQLiteDatabase db, @NonNull final Integer id) {
        String key = null;
        String value = null;
        SQLiteDatabase nullOrOpenDb = (null != db ? db : getReadableDatabase());
        final Cursor cursor = nullOrOpenDb.rawQuery(prefsByIdQuery, new String[]{id.toString()});
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    key = cursor.getString(0);
                    value = cursor.getString(1);
                }
            } finally {
                cursor.close();
            }
        }

        return new Pair<>(key, value);
    }

    /**
     * Callers inside onCreate or onUpgrade must pass their db. Calling getReadableDatabase there
     * makes SQLiteOpenHelper throw for a recursive open.
     */
    @NonNull
    public final Pair<Integer, String> getPrefByKey(@Nullable final SQLiteDatabase db, final String key) {
        SQLiteDatabase nullOrOpenDb = (null != db ? db : getReadableDatabase());
        return readFirstRow(nullOrOpenDb.rawQuery(prefsByKeyQuery, new String[]{key}));
    }

    /**
     * pkName must be a UNIQUE column. On conflict, SQLite REPLACE deletes the old row and inserts
     * a new one, so the row gets a new AUTOINCREMENT _id.
     */
    public static void upsertPref(@NonNull final SQLiteDatabase db, final String table, final String pkName, final String key, final String value) {
        if (debug) {
            String.format("Setting %s %s/%s to %s/%s", table, pkName, Tables.COLUMN_VALUE, key, value);
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(pkName, key);
        contentValues.put(Tables.COLUMN_VALUE, value);

        db.insertWithOnConflict(table, null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Close out the underlying database connection.
     */
    public static void closeInstance() {
        if (null != instance) {
            synchronized (ProfileDatabaseHelper.class) {
                if (null != instance) {
                    instance.close();
                    instance = null;
                }
            }
        }
    }

    /**
     * Moves {@code oldDb} to {@code newDb}
     */
    public static void moveProfileDb(@NonNull final Context context, @Nullable final String newDb, @Nullable final String oldDb) {
        // Rejecting empty names keeps the unsuffixed "loganDB" file from ever being moved here.
        if (newDb == null || newDb.isEmpty() || oldDb == null || oldDb.isEmpty()) {
            return;
        }

        final String path = context.getDatabasePath(DATABASE_NAME).getPath();
        // For example, ".../databases/loganDB" plus oldDb "x" gives ".../databases/loganDBx". A
        // missing source is skipped without logging.
        final String oldDbPath = path + oldDb;
        final File originalDb = new File(oldDbPath);
        if (originalDb.exists()) {
            final String newDbPath = path + newDb;
            File newDbFile = new File(newDbPath);
            if (!originalDb.renameTo(newDbFile)) {
                Log.e(TAG, "oldDb was not successfully renamed in LoganDatabaseHelper");
            }
        }
    }

    /**
     * Renames database files that are named after a raw profile id to the hashed form of that id,
     * together with their -wal and -shm files. Runs under the write lock.
     */
    public static void cleanupProfileFiles(@NonNull final Context context) {
        // Holding the write lock keeps anyone using the read lock out while files are renamed.
        lock.writeLock().lock();
        try {
            // Close the open instance before renaming its files
            closeInstance();
            // Used only to locate the databases directory. The file itself need not exist.
            final String databasePath = DATABASE_NAME;
            final File oldDb = context.getDatabasePath(databasePath);
            if (null == oldDb.getParentFile()) {
                Log.e(TAG, "oldDb.getParentFile() returned a null parent!");
            } else {
                final File dataDir = new File(oldDb.getParentFile().getPath());
                // listFiles returns null if the directory is missing or unreadable. cleanedUp is
                // still set in that case.
                if (dataDir.listFiles() == null) {
                    Log.w(TAG, dataDir.getName() + ".listFiles() returned null!");
                } else {
                    for (File f : dataDir.listFiles()) {
                        // Main database file named after the raw profile id
                        if (f.getName().matches("loganDBamzn1\\.actor\\.person\\.did\\.\\w+")) {
                            // Strips the base name, so "loganDBX" becomes "X", and the target is
                            // "loganDB" plus hashWithPrefix("X").
                            final String oldDbName = f.getName().replace(DATABASE_NAME, "");
                            moveProfileDb(context, SystemUtils.hashWithPrefix(oldDbName), oldDbName);
                        }
                        // Matching -wal and -shm files
                        if (f.getName().matches("loganDBamzn1\\.actor\\.person\\.did\\.+\\w+-[ws][ah][lm]")) {
                            final String oldDbName = f.getName().replace(DATABASE_NAME, "");
                            // The character classes accept both "-wal" and "-shm". Any match that
                            // does not end in "-wal" is treated as "-shm".
                            final String appendedString = f.getName().endsWith("-wal") ? "-wal" : "-shm";
                            // Hashes the same id as the main file, so "loganDBX-wal" becomes
                            // "loganDB" plus hashWithPrefix("X") plus "-wal", still paired with
                            // its database.
                            final String tempDbName = oldDbName.replace("-wal", "").replace("-shm", "");
                            final String newDbName = SystemUtils.hashWithPrefix(tempDbName) + appendedString;
                            moveProfileDb(context, newDbName, tempDbName + appendedString);
                        }
                    }
                }
                cleanedUp = true;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Writes a row only when it is absent or differs from the system state. Each write is a
     * REPLACE, which gives the row a new _id.
     */
    public final void syncSystemPrefs(@NonNull final SQLiteDatabase db) {
        // Stored screen reader state
        Integer voiceViewId;
        boolean cachedVoiceview;
        {
            Pair<Integer, String> voiceViewPref = getPrefByKey(db, "voiceview_on");
            voiceViewId = voiceViewPref.first;
            // parseBoolean(null) is false. A missing row therefore reads as false, but its -1 id
            // still forces a write.
            cachedVoiceview = Boolean.parseBoolean(voiceViewPref.second);
        }
        boolean mediaFeedback;
        {
            mediaFeedback = AccessibilityServiceHelper.isScreenReaderEnabled(context);
            if (mediaFeedback) {
                Pair<Integer, String> mediaFeedbackPref = getPrefByKey(db, "com.amazon.logan.feedback.disabled");
                // Stored as true only when the screen reader is enabled and
                // "com.amazon.logan.feedback.disabled" is absent or not "1".
                mediaFeedback = (-1 == mediaFeedbackPref.first || !TextUtils.equals(mediaFeedbackPref.second, "1"));
            }
        }
        if ((-1 == voiceViewId || cachedVoiceview != mediaFeedback)) {
            upsertPref(db, PREF_TABLE, Tables.COLUMN_NAME, "voiceview_on", Boolean.toString(mediaFeedback));
        }

        if (SystemUtils.isFireTV()) {
            // Sync Magnifier on Fire TV
            Integer magnifierId;
            boolean cachedMagnifier;
            {
                Pair<Integer, String> magnifierPref = getPrefByKey(db, "magnifier_on");
                magnifierId = magnifierPref.first;
                cachedMagnifier = Boolean.parseBoolean(magnifierPref.second);
            }
            boolean systemMagnifier;
            {
                systemMagnifier = PlatformSettings.isMagnificationEnabled(context.getContentResolver());
            }
            if ((-1 == magnifierId || cachedMagnifier != systemMagnifier)) {
                upsertPref(db, PREF_TABLE, Tables.COLUMN_NAME, "magnifier_on", Boolean.toString(systemMagnifier));
            }
        }
    }

    /**
     * For each default key: if it is in the prefs table, its value is copied into the alexa table
     * on every call. If it is only in the alexa table, it is left alone. If it is in neither, the
     * default is written.
     */
    public final void syncAlexaPrefs(@NonNull final SQLiteDatabase db) {
        Set<Map.Entry<String, String>> mappings = alexaDefaults.entrySet();
        String key, secureValue;
        Integer alexaId;
        boolean addDefault;
        for (Map.Entry<String, String> mapping : mappings) {
            key = mapping.getKey();
            if (debug) {
                String.format("Looking to sync %s", key);
            }
            Pair<Integer, String> alexaPref = getPrefByKey(db, key);
            alexaId = alexaPref.first;
            String alexaValue = alexaPref.second;

            addDefault = false;
            if (-1 == alexaId) {
                // Not in the prefs table, so look in the alexa table
                SQLiteDatabase nullOrOpenDb = (null != db ? db : getReadableDatabase());
                Pair<Integer, String> securePref = readFirstRow(nullOrOpenDb.rawQuery(alexaByNameQuery, new String[]{key}));
                secureValue = securePref.second;
                if (-1 == securePref.first) {
                    alexaValue = mapping.getValue();
                    addDefault = true;
                    if (debug) {
                        String.format("Setting alexa default for %s as %s", key, alexaValue);
                    }
                } else if (debug) {
                    String.format("Leaving alexa pref %s as %s", key, secureValue);
                }
            } else {
                // Only this key is normalized. The case falls through into default, which just
                // breaks.
                switch (key) {
                    case "pref_toggle_screen_reader":
                        alexaValue = JapaneseHelper.normalizeBoolean(alexaValue);
                    default:
                        break;
                }
            }

            // Nothing is written when the key exists only in the alexa table.
            if (-1 != alexaId || addDefault) {
                if (debug) {
                    String.format("Setting alexa pref %s to %s", key, alexaValue);
                }
                upsertPref(db, ALEXA_TABLE, Tables.ALEXA_NAME, key, alexaValue);
            }
        }
    }

    /**
     * Order matters. key_values runs after the 'touch' insert, so a pref_typing_style value in
     * SharedPreferences replaces it. The sync steps need the tables to exist first.
     */
    @Override
    public final void onCreate(@NonNull final SQLiteDatabase db) {
        // Create preferences tables
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PREF_TABLE + " ("
                + Tables._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Tables.COLUMN_NAME + "  TEXT NOT NULL UNIQUE,"
                + Tables.COLUMN_VALUE + " TEXT NOT NULL" + ");");

        // Create orientation string table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ORI_TABLE + " ("
                + Tables._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Tables.PREFS_DIGEST + " TEXT NOT NULL" + ");");

        // Create Alexa table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ALEXA_TABLE + " ("
                + Tables._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Tables.ALEXA_NAME + "  TEXT NOT NULL UNIQUE,"
                + Tables.COLUMN_VALUE + " TEXT NOT NULL" + ");");

        // Enforce one common input method across releases
        db.execSQL("INSERT OR REPLACE INTO " + PREF_TABLE + "(key,value)VALUES('pref_typing_style', 'touch')");

        // Migrate old preferences
        key_values(db);

        // Sync prefs with system preferences
        syncSystemPrefs(db);

        // Alexa preferences
        syncAlexaPrefs(db);
    }

    /**
     * Applies every step from oldVersion+1 to newVersion. For example, 3 to 6 runs 4 (no step),
     * then 5, then 6. A new version needs a higher DATABASE_VERSION and a matching case.
     */
    @Override
    public final void onUpgrade(@NonNull final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        for (int toVersion = oldVersion + 1; toVersion <= newVersion; ++toVersion) {
            switch (toVersion) {
                case 2:
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + ORI_TABLE + " ("
                            + Tables._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + Tables.PREFS_DIGEST + " TEXT NOT NULL);");
                    break;
                case 3:
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + ALEXA_TABLE + " ("
                            + Tables._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + Tables.ALEXA_NAME + "  TEXT NOT NULL UNIQUE,"
                            + Tables.COLUMN_VALUE + " TEXT NOT NULL" + ");");
                    break;
                case 5:
                    // Enforce common input method across releases
                    db.execSQL("INSERT OR REPLACE INTO " + PREF_TABLE + "(key,value)VALUES('pref_typing_style', 'touch')");
                    break;
                case 6:
                    // Remove accessibility shortcut.
                    db.execSQL("DELETE FROM " + PREF_TABLE + " " + "WHERE " + Tables.COLUMN_NAME + "='pref_toggle_accessibility_shortcut'");
                    break;
            }
        }

        syncSystemPrefs(db);
        syncAlexaPrefs(db);
    }

    /**
     * Copies every SharedPreferences entry into the prefs table as normalized text. Entries with a
     * null key or value are skipped because both columns are NOT NULL. Called only from onCreate.
     */
    private void key_values(@NonNull final SQLiteDatabase db) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences("com.amazon.logan_preferences", Context.MODE_PRIVATE);

        if (null != sharedPrefs) {
            final Map<String, ?> allEntries = sharedPrefs.getAll();

            if (null != allEntries) {
                for (final Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    if (null != entry && null != entry.getKey() && null != entry.getValue() ) {
                        upsertPref(db, PREF_TABLE, Tables.COLUMN_NAME, entry.getKey(),
                                JapaneseHelper.normalizeBoolean(entry.getValue().toString()));
                    }
                }
            }
        }
    }
}
