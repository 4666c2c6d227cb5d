/*
 * Feeds a hand-made Android preferences XML to restorePreferencesXml together with an editor of
 * the default shared preferences, commits that editor, then reads the same keys back through a new
 * PreferenceSettings and through SharedPreferences. The XML holds values in both forms, as element
 * text and as a value attribute, and includes a first-use flag that neither store may take over.
 */
package app.accessibility5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.provider.ProfileDatabaseHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A restored preferences backup reaches both the settings store and the shared preferences. */
@RunWith(RobolectricTestRunner.class)
public class LoganBackupHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        // Runs after each test so the ProfileDatabaseHelper instance does not carry over into the
        // next one.
        ProfileDatabaseHelper.closeInstance();
    }

    @Test
    public void restoresTypedValuesExceptFirstUseFlags() throws Exception {
        String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?><map>"
                + "<string name=\"pref_typing_style\">standard</string>"
                + "<int name=\"pref_reading_speed\">120</int>"
                + "<int name=\"pref_key_echo\" value=\"2\" />"
                + "<boolean name=\"text_banner_on\" value=\"true\" />"
                + "<boolean name=\"firstTimeUse\">false</boolean>"
                + "</map>";
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = shared.edit();
        new LoganBackupHelper(app).restorePreferencesXml(
                new DataInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), editor);
        // Needed before the shared reads below, because the restore only staged its values on the
        // editor.
        editor.commit();

        PreferenceSettings settings = new PreferenceSettings(app, Looper.getMainLooper());
        assertEquals("standard", settings.getString("pref_typing_style"));
        // The 120 came from element text, not from a value attribute.
        assertEquals(120, settings.getInt("pref_reading_speed", 0));
        assertTrue(settings.getBoolean("text_banner_on", false));
        assertEquals(120, shared.getInt("pref_reading_speed", 0));
        // Android's preferences file gives ints and booleans in the "value" attribute.
        assertEquals(2, settings.getInt("pref_key_echo", 0));
        assertEquals(2, shared.getInt("pref_key_echo", 0));
        assertTrue(shared.getBoolean("text_banner_on", false));
        // The first-use flags stay as they are on this device.
        assertNull(settings.getString("firstTimeUse"));
        assertFalse(shared.contains("firstTimeUse"));
    }
}
