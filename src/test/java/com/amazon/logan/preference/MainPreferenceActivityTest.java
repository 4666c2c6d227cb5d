/*
 * Opens each tablet settings screen with an explicit intent naming its activity and takes the
 * preference fragment that screen hosts. It drives the preferences by calling their change and
 * click listeners directly, then checks the values written to the settings store through
 * PreferenceSettings. Every test runs with the device type set to tablet and the screen reader
 * flag on. Afterwards the type is restored and the profile database singleton is closed, so tests
 * do not share rows. Writes made off the main thread are awaited by polling, and dialogs are
 * reached through Robolectric's latest-dialog record.
 */
package com.amazon.logan.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.provider.ProfileDatabaseHelper;

import app.accessibility5.MainPrefsFragment;
import app.dialogs.SystemUtils;
import dialog.AlertDialog2;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The tablet settings screens, each started by its class as settings search starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainPreferenceActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built on the main looper, which the tests idle so that work posted there gets delivered.
     */
    private final PreferenceSettings settings = new PreferenceSettings(context, Looper.getMainLooper());
    private SystemUtils.DeviceType deviceType;

    @Before
    public void screenReaderOnATablet() {
        // The device type is a static field shared by every test in the run, so its old value is
        // kept here for the restore.
        deviceType = SystemUtils.deviceType;
        SystemUtils.deviceType = SystemUtils.DeviceType.FireTablet;
        settings.putBoolean("voiceview_on", true);
    }

    @After
    public void restore() {
        SystemUtils.deviceType = deviceType;
        // Closing the shared database helper makes the next test open a new database instead of
        // reusing this one's rows.
        ProfileDatabaseHelper.closeInstance();
    }

    /**
     * Builds the activity through its full lifecycle, then idles the main looper so work posted
     * during setup has run before the fragment is read. Fails if no fragment sits at the
     * preference fragment id.
     */
    private PreferenceFragment start(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen, new Intent(context, screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.preference_fragment);
        assertNotNull(fragment);
        return (PreferenceFragment) fragment;
    }

    /**
     * Calls the listener the way the framework does before a change and returns whether the
     * listener accepts it. The preference's own value is not touched, so tests that need it
     * changed must set it themselves.
     */
    private static boolean change(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void turningTheScreenReaderOffAsksAndCancelKeepsItOn() {
        MainPrefsFragment fragment = (MainPrefsFragment) start(MainPreferenceActivity.class);
        AccessibleSwitchPreference screenReader = (AccessibleSwitchPreference) fragment.findPreference("pref_toggle_screen_reader");
        assertTrue(screenReader.isChecked());
        assertNotNull(fragment.findPreference("pref_speech_preferences").getIntent());

        // Accepting the change opens a confirmation dialog. The switch is then turned off by hand,
        // as the framework would do after an accepted change, so that cancelling has something to
        // undo.
        assertTrue(change(screenReader, false));
        screenReader.setChecked(false);
        AlertDialog2 dialog = (AlertDialog2) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel must put the switch back on and must not start any service.
        dialog.controller.negativeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screenReader.isChecked());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theTypingStyleIsStoredAndMarkedChosen() {
        PreferenceFragment fragment = start(MainPreferenceActivity.class);
        Preference typingStyle = fragment.findPreference("pref_typing_style");
        // Choosing a style also sets a separate flag that records a choice was made.
        assertTrue(change(typingStyle, "standard"));
        assertEquals("standard", settings.getString("pref_typing_style"));
        assertTrue(settings.getBoolean("typing_style_selected", false));
    }

    @Test
    public void speechSettingsAreStoredAsStrings() {
        // The screen opens with what the store holds, and the service's defaults for the rest.
        settings.putString("pref_reading_speed", "150");
        settings.putBoolean("pref_mute_speech_gesture", true);
        PreferenceFragment fragment = start(SpeechPreferenceActivity.class);
        ListPreference readingSpeed = (ListPreference) fragment.findPreference("pref_reading_speed");
        assertEquals("150", readingSpeed.getValue());
        // No volume is stored, so the list shows the default of 100.
        assertEquals("100", ((ListPreference) fragment.findPreference("pref_speech_volume")).getValue());
        assertTrue(((AccessibleSwitchPreference) fragment.findPreference("pref_mute_speech_gesture")).isChecked());
        // Picks the fifth entry value of the speed list; the store keeps it as the same string.
        assertTrue(change(readingSpeed, readingSpeed.getEntryValues()[4].toString()));
        assertEquals(readingSpeed.getEntryValues()[4].toString(), settings.getString("pref_reading_speed"));
    }

    @Test
    public void fullMuteIsRefusedWithoutABrailleDisplay() {
        PreferenceFragment fragment = start(BraillePreferenceActivity.class);
        // With no table stored, the list shows the one the service uses.
        assertEquals(context.getString(R.string.default_braille_table),
                ((ListPreference) fragment.findPreference("preferredBrailleTable")).getValue());
        Preference fullMute = fragment.findPreference("pref_toggle_full_mute");
        // With no display name stored, the change is refused and nothing is written.
        assertFalse(change(fullMute, true));
        assertNull(settings.getString("pref_toggle_full_mute"));

        settings.putString("pref_connected_braille_display_name", "Display");
        assertTrue(change(fullMute, true));
        // This switch's booleans are stored as the strings true and false.
        assertEquals("true", settings.getString("pref_toggle_full_mute"));
        // Without the display, full mute can still be turned off.
        settings.putString("pref_connected_braille_display_name", "");
        assertTrue(change(fullMute, false));
        assertEquals("false", settings.getString("pref_toggle_full_mute"));
    }

    @Test
    public void verbositySwitchesRewriteTheStoredList() throws Exception {
        PreferenceFragment fragment = start(VerbosityPreferenceActivity.class);
        // Turning the role switch off rewrites the whole stored JSON list. The loop finds the role
        // entry in that list and checks its flag.
        assertTrue(change(fragment.findPreference("pref_role"), false));
        JSONArray json = new JSONArray(settings.getString("pref_verbosity"));
        for (int i = 0; i < json.length(); i++) {
            if (json.getJSONObject(i).getString("title").equals("role")) {
                assertFalse(json.getJSONObject(i).getBoolean("checked"));
                return;
            }
        }
        // Reached only if the list has no role entry.
        throw new AssertionError("no role entry");
    }

    /** The switches of the screen opened with this stored list, in the screen's order. */
    private String verbositySwitchesFor(String storedList) {
        // The list is stored before the screen starts, because the screen reads it as it opens.
        settings.putString("pref_verbosity", storedList);
        PreferenceFragment fragment = start(VerbosityPreferenceActivity.class);
        StringBuilder shown = new StringBuilder();
        for (String key : new String[] {"pref_context", "pref_role", "pref_index", "pref_usage_hints",
                "pref_orientation_text", "pref_speak_state_before_label"}) {
            // One character per switch: 1 for checked, 0 for unchecked.
            shown.append(((AccessibleSwitchPreference) fragment.findPreference(key)).isChecked() ? '1' : '0');
        }
        return shown.toString();
    }

    @Test
    public void verbosityScreenOpensWithTheStoredList() {
        // The first five switches follow their entries' checked flags, but the last follows the
        // state entry's order. Checked at order 2, it shows on, which gives 110101.
        assertEquals("110101", verbositySwitchesFor("[{\"title\":\"context\",\"checked\":true},"
                + "{\"title\":\"role\",\"checked\":true},{\"title\":\"index\",\"checked\":false},"
                + "{\"title\":\"usage_hints\",\"checked\":true},{\"title\":\"orientation_text\",\"checked\":false},"
                + "{\"title\":\"state\",\"checked\":true,\"order\":2}]"));
        // Here the state entry is also checked but sits at order 5, and its switch shows off,
        // which gives 001010.
        assertEquals("001010", verbositySwitchesFor("[{\"title\":\"context\",\"checked\":false},"
                + "{\"title\":\"role\",\"checked\":false},{\"title\":\"index\",\"checked\":true},"
                + "{\"title\":\"usage_hints\",\"checked\":false},{\"title\":\"orientation_text\",\"checked\":true},"
                + "{\"title\":\"state\",\"checked\":true,\"order\":5}]"));
        // A list that does not parse shows the defaults that the reset sets.
        assertEquals("111100", verbositySwitchesFor("not a list"));
    }

    @Test
    public void autoPanWritesTheMagnificationModeBit() throws Exception {
        // The mode starts at 3. Turning auto-pan off must end at 7, which is 3 with the bit worth
        // 4 added and the other bits kept.
        Settings.Secure.putInt(context.getContentResolver(), "accessibility_display_magnification_mode", 3);
        PreferenceFragment fragment = start(ScreenMagnifierPreferenceActivity.class);
        // This screen does not show the reset-zoom preference.
        assertNull(fragment.findPreference(context.getString(R.string.pref_toggle_reset_zoom_on_new_window)));
        assertTrue(change(fragment.findPreference(context.getString(R.string.pref_toggle_auto_pan_to_screen_updates)), false));
        // The write runs on its own thread.
        for (int i = 0; i < 100 && Settings.Secure.getInt(context.getContentResolver(), "accessibility_display_magnification_mode", 0) != 7; i++) {
            Thread.sleep(20);
        }
        assertEquals(7, Settings.Secure.getInt(context.getContentResolver(), "accessibility_display_magnification_mode", 0));
    }

    @Test
    public void aTutorialStartsAtItsPlaceInTheList() {
        PreferenceFragment fragment = start(TutorialPreferenceActivity.class);
        Preference textEntry = fragment.findPreference(context.getString(R.string.pref_text_entry_tutorial));
        // The click listener handles the click itself and starts the tutorial activity.
        assertTrue(textEntry.getOnPreferenceClickListener().onPreferenceClick(textEntry));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.accessibility.BASIC_GESTURES", started.getAction());
        // The text entry tutorial sits at index 1 of the tutorial list and is passed as the start
        // position.
        assertEquals(1, started.getIntExtra("TutorialIntentStartWith", -1));
    }
}
