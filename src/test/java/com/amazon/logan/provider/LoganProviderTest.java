/*
 * Drives LoganProvider through the content resolver. The prefs table maps unique keys to string
 * values, and the orientation_text table stores digests. Each insert returns a row URI that later
 * updates, queries and deletes can use. The profile database helper is a singleton closed after
 * every test, which lets the upgrade test replace the file with a hand-built version 5 schema and
 * reopen it. The last test registers a PreferenceSettings listener, whose callbacks arrive only
 * once the main looper is idled, and checks that nothing arrives after unregistering.
 */
package com.amazon.logan.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings store: LoganProvider over the profile database, read and written by PreferenceSettings. */
@RunWith(RobolectricTestRunner.class)
public class LoganProviderTest {
    private static final Uri PREFS = Uri.parse("content://com.amazon.logan.provider.LoganProvider/prefs");
    private static final Uri ORIENTATION = Uri.parse("content://com.amazon.logan.provider.LoganProvider/orientation_text");

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @After
    public void closeDatabase() {
        // Closing the singleton helper after each test makes the next test open its own database.
        ProfileDatabaseHelper.closeInstance();
    }

    private static ContentValues pref(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        return values;
    }

    private String valueOf(String key) {
        // Returns null when no row holds the key, as happens after a delete.
        try (Cursor cursor = resolver.query(PREFS, new String[]{"value"}, "key=?", new String[]{key}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void preferencesAndOrientationTextGoThroughTheResolver() {
        // A new database starts with the touch typing style.
        assertEquals("touch", valueOf("pref_typing_style"));

        Uri row = resolver.insert(PREFS, pref("pref_reading_speed", "3"));
        assertEquals("3", valueOf("pref_reading_speed"));
        // An insert on an existing key replaces its value.
        row = resolver.insert(PREFS, pref("pref_reading_speed", "5"));
        assertEquals("5", valueOf("pref_reading_speed"));

        ContentValues update = new ContentValues();
        update.put("value", "7");
        // An update on a row URI needs no selection; it changes that one row.
        assertEquals(1, resolver.update(row, update, null, null));
        assertEquals("7", valueOf("pref_reading_speed"));
        assertEquals(1, resolver.delete(PREFS, "key=?", new String[]{"pref_reading_speed"}));
        assertNull(valueOf("pref_reading_speed"));

        ContentValues digest = new ContentValues();
        digest.put("digest", "abc");
        Uri text = resolver.insert(ORIENTATION, digest);
        // Querying the row URI returned by the insert reads back that row.
        try (Cursor cursor = resolver.query(text, new String[]{"digest"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("abc", cursor.getString(0));
        }
        assertEquals(1, resolver.delete(text, null, null));
        // The provider gives no MIME type for this path.
        assertNull(resolver.getType(PREFS));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownPathIsRefused() {
        // An unknown path throws instead of returning an empty cursor.
        resolver.query(Uri.parse("content://com.amazon.logan.provider.LoganProvider/other"), null, null, null, null);
    }

    @Test
    public void upgradeFromVersionFiveDropsTheShortcutPreference() {
        // The open helper is closed first so the file can be rebuilt by hand and then reopened by
        // the helper.
        ProfileDatabaseHelper.closeInstance();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("loganDB"), null);
        old.execSQL("CREATE TABLE prefs (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL UNIQUE, value TEXT NOT NULL)");
        old.execSQL("CREATE TABLE orientation_text (_id INTEGER PRIMARY KEY AUTOINCREMENT, digest TEXT NOT NULL)");
        old.execSQL("CREATE TABLE alexa (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, value TEXT NOT NULL)");
        old.execSQL("INSERT INTO prefs(key,value) VALUES('pref_toggle_accessibility_shortcut','true')");
        old.execSQL("INSERT INTO prefs(key,value) VALUES('pref_toggle_screen_reader','true')");
        // Marking the file as version 5 makes the helper run its upgrade to version 6 on the next
        // open.
        old.setVersion(5);
        old.close();

        SQLiteDatabase db = ProfileDatabaseHelper.getInstance(context).getReadableDatabase();
        assertEquals(6, db.getVersion());
        // A first value of -1 means no row holds that key, so the upgrade removed it.
        assertEquals(-1, (int) ProfileDatabaseHelper.getInstance(context).getPrefByKey(db, "pref_toggle_accessibility_shortcut").first);
        // The upgrade syncs the screen reader state and mirrors the Alexa preference.
        assertEquals("false", ProfileDatabaseHelper.getInstance(context).getPrefByKey(db, "voiceview_on").second);
        // Reads the voice-assistant table row for the screen reader, which is 1 because the old
        // prefs held true.
        assertEquals("1", ProfileDatabaseHelper.readFirstRow(
                db.rawQuery(ProfileDatabaseHelper.alexaByNameQuery, new String[]{"pref_toggle_screen_reader"})).second);
    }

    @Test
    public void listenersHearChanges() {
        // Each callback adds a name=value string here.
        final List<String> heard = new ArrayList<>();
        PreferenceSettings settings = new PreferenceSettings(context, Looper.getMainLooper());
        settings.registerListener(new PreferenceSettings.PreferenceListener() {
            @Override
            public void onPreferenceChanged(String name, String value) {
                heard.add(name + "=" + value);
            }
        });

        settings.putBoolean("text_banner_on", true);
        // Changes reach listeners through the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("text_banner_on=true", heard.get(heard.size() - 1));
        assertTrue(settings.getBoolean("text_banner_on", false));
        settings.unregisterListener();
        settings.putBoolean("text_banner_on", false);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one entry: the write after unregistering reached no listener, though the store
        // kept it.
        assertEquals(1, heard.size());
        assertFalse(settings.getBoolean("text_banner_on", true));
    }
}
