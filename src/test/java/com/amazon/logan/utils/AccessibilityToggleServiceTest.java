/*
 * Drives AccessibilityToggleService as the system would: each request is built into the service
 * with Robolectric, its start command is delivered by hand, and the main looper is drained before
 * checks. The checks read platform secure settings, the app's PreferenceSettings and ToggleUtils'
 * enabled-tech set. Requests come from the service's own sender helpers or from explicit intents
 * carrying its actions and extras. After each test the shared ProfileDatabaseHelper instance is
 * closed.
 */
package com.amazon.logan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.dialogs.AccessibilityServiceHelper;
import app.dialogs.PlatformSettings;
import app.dialogs.ToggleUtils;

import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.provider.ProfileDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The toggle service flips one technology per toggle intent, or moves to a requested set. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityToggleServiceTest {
    /**
     * JUnit makes a new instance for each test method, so these three fields are rebuilt per test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Bound to the main looper, which send drains, so reads here come after the service's writes.
     */
    private final PreferenceSettings settings = new PreferenceSettings(context, Looper.getMainLooper());

    @After
    public void closeDatabase() {
        // Closes the database singleton opened through the settings so it is not carried into the
        // next test.
        ProfileDatabaseHelper.closeInstance();
    }

    /**
     * create() only runs the service's onCreate with the intent, so onStartCommand is called
     * directly with flags 0 and start id 1. The idle then runs the work it posted on the main
     * looper before the caller asserts.
     */
    private void send(Intent intent) {
        AccessibilityToggleService service = Robolectric.buildService(AccessibilityToggleService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an explicit intent with the action and no data URI, aimed at the service class.
     */
    private void toggle(String action) {
        send(new Intent(action, null, context, AccessibilityToggleService.class));
    }

    @Test
    public void togglesTheScreenReaderThroughTheEnabledServices() {
        // Marks setup finished so a toggle acts at once. duringSetupTheLanguagePickerComesFirst
        // covers the value 0, where the picker opens instead.
        Settings.Secure.putInt(resolver, "user_setup_complete", 1);
        // The settings screen's own request.
        AccessibilityToggleService.sendToggleIntent(context, true);
        // sendToggleIntent only starts the service. Robolectric records that start, and the
        // recorded intent is delivered here with send.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.amazon.logan.settings.TOGGLE_ON_OFF", sent.getAction());
        send(sent);

        // One toggle from off turns the screen reader on and sets both voiceview_on and
        // manual_voice_view_enablement.
        assertTrue(AccessibilityServiceHelper.isScreenReaderEnabled(context));
        assertTrue(settings.getBoolean("voiceview_on", false));
        assertTrue(settings.getBoolean("manual_voice_view_enablement", false));

        toggle("com.amazon.logan.settings.TOGGLE_ON_OFF");
        assertFalse(AccessibilityServiceHelper.isScreenReaderEnabled(context));
        assertFalse(settings.getBoolean("voiceview_on", true));
        // The default of -1 makes this 0 prove that the value was written, not merely absent.
        assertEquals(0, Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, -1));
    }

    @Test
    public void duringSetupTheLanguagePickerComesFirst() {
        Settings.Secure.putInt(resolver, "user_setup_complete", 0);
        // With setup unfinished, a plain toggle leaves the screen reader off and starts
        // LangPickerActivity.
        toggle("com.amazon.logan.settings.TOGGLE_ON_OFF");
        assertFalse(AccessibilityServiceHelper.isScreenReaderEnabled(context));
        assertEquals("com.amazon.logan.langpicker.LangPickerActivity",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The picker's own request turns the screen reader on.
        send(new Intent("com.amazon.logan.settings.TOGGLE_ON_OFF", null, context, AccessibilityToggleService.class)
                .putExtra("com.amazon.logan.EXTRA_SENDER_LOGAN_LANG_PICKER", true));
        // The same action with the picker's sender extra now turns the screen reader on.
        assertTrue(AccessibilityServiceHelper.isScreenReaderEnabled(context));
    }

    @Test
    public void textBannerAloneRunsTheScreenReaderSilently() {
        // Turning the text banner on alone starts the screen reader, sets the feedback-disabled
        // value to 1, and leaves text_banner as the only enabled tech.
        toggle("com.amazon.logan.settings.TOGGLE_TEXT_BANNER_ON_OFF");

        assertTrue(AccessibilityServiceHelper.isScreenReaderEnabled(context));
        assertTrue(settings.getBoolean("text_banner_on", false));
        assertEquals(1, settings.getInt("com.amazon.logan.feedback.disabled", 0));
        assertEquals(new java.util.HashSet<>(Arrays.asList("text_banner")), ToggleUtils.getEnabledTechs(context));

        // The second toggle turns the banner off, and the screen reader goes off with it.
        toggle("com.amazon.logan.settings.TOGGLE_TEXT_BANNER_ON_OFF");
        assertFalse(settings.getBoolean("text_banner_on", true));
        assertFalse(AccessibilityServiceHelper.isScreenReaderEnabled(context));
    }

    @Test
    public void magnifierTogglesAndTransitionSetsTheWholeState() {
        toggle("com.amazon.screenmagnifier.settings.TOGGLE_ON_OFF");
        assertTrue(PlatformSettings.isMagnificationEnabled(resolver));
        toggle("com.amazon.screenmagnifier.settings.TOGGLE_ON_OFF");
        assertFalse(PlatformSettings.isMagnificationEnabled(resolver));

        // transitionToState only starts the service, so the next line takes the recorded intent
        // and delivers it.
        ToggleUtils.transitionToState(Arrays.asList("screen_magnifier", "high_contrast_text"), context, true);
        send(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(PlatformSettings.isMagnificationEnabled(resolver));
        assertEquals(1, Settings.Secure.getInt(resolver, "high_text_contrast_enabled", 0));
        assertFalse(AccessibilityServiceHelper.isScreenReaderEnabled(context));

        // Asking for voice_view alone turns the magnifier and high-contrast text off. A transition
        // therefore sets the full state rather than adding to it.
        send(new Intent("com.amazon.logan.settings.TRANSITION_TO_STATE", null, context, AccessibilityToggleService.class)
                .putStringArrayListExtra("desired_techs", new ArrayList<>(Arrays.asList("voice_view")))
                .putExtra("com.amazon.logan.settings.IGNORE_TUTORIAL", true));
        assertFalse(PlatformSettings.isMagnificationEnabled(resolver));
        assertEquals(0, Settings.Secure.getInt(resolver, "high_text_contrast_enabled", 0));
        assertTrue(AccessibilityServiceHelper.isScreenReaderEnabled(context));
        // A requested state is no manual enablement, and it skips the tutorial.
        assertFalse(settings.getBoolean("manual_voice_view_enablement", false));
        assertTrue(settings.getBoolean("shouldSkipTutorial", false));
    }
}
