/*
 * Exercises the voice-assistant content provider's table through the content resolver, using the
 * screen reader row. A query reads the row's value as a string, and inserts and updates set it to
 * 0 or 1. A change to 1 starts the toggle service and sends a settings-updated broadcast. Updates
 * with a value of 2 or with another preference name throw. The last test writes the screen reader
 * preference through PreferenceSettings and shows that the table row follows it once the main
 * looper has run.
 */
package com.amazon.logan.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The voice assistant reads and sets the screen reader switch through the alexa table. */
@RunWith(RobolectricTestRunner.class)
public class AlexaVoiceSettingsProviderTest {
    /**
     * The provider's table path; row URIs returned by inserts extend it.
     */
    private static final Uri ALEXA = Uri.parse("content://com.amazon.logan.provider.AlexaVoiceSettingsProvider/alexa");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @After
    public void closeDatabase() {
        // Each test needs a new database, so the shared helper is closed.
        ProfileDatabaseHelper.closeInstance();
    }

    private String screenReaderValue() {
        try (Cursor cursor = resolver.query(ALEXA, new String[]{"value"}, "name=?",
                new String[]{"pref_toggle_screen_reader"}, null)) {
            // Returns null when no row has that name.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static ContentValues value(long value) {
        ContentValues values = new ContentValues();
        values.put("name", "pref_toggle_screen_reader");
        values.put("value", value);
        return values;
    }

    @Test
    public void settingTheSwitchTogglesTheScreenReaderAndBroadcasts() {
        // A new database holds the default: off.
        assertEquals("0", screenReaderValue());

        // The insert on the existing name sets its value and returns a row URI under the table
        // path.
        Uri row = resolver.insert(ALEXA, value(1));
        assertTrue(row.toString().startsWith(ALEXA + "/"));
        assertEquals("1", screenReaderValue());

        Intent toggle = shadowOf(app).getNextStartedService();
        assertEquals("com.amazon.logan.settings.TOGGLE_ON_OFF", toggle.getAction());
        // The default passed here is true, so reading false shows the service was told not to
        // speak the sign-off.
        assertFalse(toggle.getBooleanExtra("com.amazon.logan.SPEAK_SIGNOFF_MESSAGE", true));
        // Only the latest broadcast is checked, so broadcasts sent before it do not matter.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.amazon.settings.action.SETTINGS_UPDATED", broadcast.getAction());
        assertEquals("pref_toggle_screen_reader", broadcast.getStringExtra("name"));
        assertEquals(1L, broadcast.getLongExtra("value", -1));

        // The update reports one changed row.
        assertEquals(1, resolver.update(ALEXA, value(0), "name='pref_toggle_screen_reader'", null));
        assertEquals("0", screenReaderValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aValueOtherThanZeroOrOneIsRefused() {
        resolver.update(ALEXA, value(2), "name='pref_toggle_screen_reader'", null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownPreferenceIsRefused() {
        resolver.update(ALEXA, value(1), "name='pref_reading_speed'", null);
    }

    @Test
    public void screenReaderPreferenceIsMirroredFromLoganProvider() {
        assertEquals("0", screenReaderValue());
        new PreferenceSettings(app, Looper.getMainLooper()).putBoolean("pref_toggle_screen_reader", true);
        // The mirrored write is posted to the main looper and runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", screenReaderValue());
    }
}
