/*
 * These tests send platform broadcasts through the application on a simulated Fire TV device. They
 * then check the stored preferences, the profile database's current id, and the
 * settings-transition intents queued as started services. Setup saves and overrides the static
 * device type and reads the device's profile id. Teardown restores the device type and clears the
 * cached static profile state, so tests do not leak into one another. Per-feature preferences hold
 * pipe-separated profile ids, written here as an id followed by "|".
 */
package com.amazon.logan.fireos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import accessibility.controls.StartedService;
import accessibility.tasks.ReadingSpeedDefaults;
import app.accessibility3.LoganCore;

import app.dialogs.PlatformSettings;
import app.dialogs.SystemUtils;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.provider.MultiUserA11yProvider;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.provider.ProfileDatabaseHelper;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The platform's broadcasts reach the receivers the manifest declares for them. */
@RunWith(RobolectricTestRunner.class)
public class FireOsReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The device type as it was before the test, put back in restore().
     */
    private SystemUtils.DeviceType deviceType;
    private String profile;

    @Before
    public void onFireTv() {
        deviceType = SystemUtils.deviceType;
        SystemUtils.deviceType = SystemUtils.DeviceType.FireTV;
        // Read after the switch to Fire TV, so it is the id the receivers use on that device.
        profile = PlatformSettings.getDeviceProfileId(app);
    }

    @After
    public void restore() {
        SystemUtils.deviceType = deviceType;
        // Closing the database and clearing both cached ids keeps the next test from reusing this
        // test's profile.
        ProfileDatabaseHelper.closeInstance();
        ProfileDatabaseHelper.profileId = null;
        PlatformSettings.cachedProfileId = null;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run through the main looper, so idling it lets them finish before any assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextTransition() {
        // Each call removes the head of the started-service queue, so two calls in one test read
        // two transitions in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.amazon.logan.settings.TRANSITION_TO_STATE", intent.getAction());
        return intent;
    }

    @Test
    public void resetSpeechRestoresSpeedAndVolume() {
        PreferenceSettings settings = new PreferenceSettings(app, Looper.getMainLooper());
        settings.putInt("pref_reading_speed", 150);
        broadcast(new Intent("com.amazon.logan.settings.RESET_SPEECH_SETTINGS"));
        // Resetting replaces the stored 150 with 100 and sets the volume to its default.
        assertEquals(100, settings.getInt("pref_reading_speed", 0));
        assertEquals(ReadingSpeedDefaults.speechVolumeDefault, settings.getInt("pref_speech_volume", 0));
    }

    @Test
    public void highContrastTextIsRecordedForTheProfile() {
        // The explicit component delivers the broadcast only to HighContrastTextReceiver.
        broadcast(new Intent("setting_changed")
                .setComponent(new ComponentName(app, HighContrastTextReceiver.class))
                .putExtra("setting_value", true));
        // The list for the setting becomes exactly the current profile's id.
        assertEquals(Arrays.asList(profile), PlatformSettings.getPipeSeparatedList(app, "high_contrast_text"));
    }

    @Test
    public void accountRemovalClearsTheStoredStates() {
        // The stored value keeps its trailing separator, as the lists are written.
        MultiUserA11yProvider.putStringPref(app, "voice_view", profile + "|");
        MultiUserA11yProvider.putStringPref(app, "latest_active_profile_id", profile);
        broadcast(new Intent("com.amazon.dcp.sso.action.account.removed"));
        assertTrue(PlatformSettings.getPipeSeparatedList(app, "voice_view").isEmpty());
        // The database was reopened for the active profile, which is stored again as the latest.
        assertEquals(profile, ProfileDatabaseHelper.profileId);
        assertEquals(profile, MultiUserA11yProvider.getStringPref(app, "latest_active_profile_id"));
    }

    @Test
    public void hudAppearanceTurnsOnEveryStoredTechAndDismissalRestoresTheProfile() {
        // Opens the database before the broadcasts, for the current profile.
        ProfileDatabaseHelper.getInstance(app);
        // This tech is stored only for another profile, yet the HUD still turns it on. Its order
        // in the extra is not asserted, so both sides are compared as sets.
        MultiUserA11yProvider.putStringPref(app, "screen_magnifier", "other|");
        MultiUserA11yProvider.putStringPref(app, "voice_view", profile + "|");

        broadcast(new Intent("com.amazon.tv.settings.v2.HUD_APPEARANCE"));
        Intent shown = nextTransition();
        assertEquals(new HashSet<>(Arrays.asList("screen_magnifier", "voice_view")),
                new HashSet<>(shown.getStringArrayListExtra("desired_techs")));
        assertTrue(shown.getBooleanExtra("ignore_profile_list", false));

        broadcast(new Intent("com.amazon.tv.settings.v2.HUD_DISMISSAL"));
        // Dismissal asks only for the techs stored for the current profile.
        assertEquals(Arrays.asList("voice_view"), nextTransition().getStringArrayListExtra("desired_techs"));
    }

    @Test
    public void kidsProfileSwitchAppliesTheStoredProfile() {
        MultiUserA11yProvider.putStringPref(app, "latest_active_profile_id", profile);
        MultiUserA11yProvider.putStringPref(app, "text_banner", profile + "|");
        // Switching to kids applies the techs stored for the latest active profile.
        broadcast(new Intent("com.amazon.tahoe.broadcast.PROFILE_SWITCH_TO_KIDS"));
        assertEquals(Arrays.asList("text_banner"), nextTransition().getStringArrayListExtra("desired_techs"));
    }

    @Test
    public void protectedProfilesAreCopiedOnEnrolAndDroppedOnRemoval() {
        // The lists hold hashed ids, so the test derives the form that the enrol receiver stores
        // for "kid".
        String kid = SystemUtils.hashWithPrefix("kid");
        MultiUserA11yProvider.putStringPref(app, "voice_view", profile + "|");

        // Enrolling copies the current profile's techs to the protected profile's hashed id.
        broadcast(new Intent("com.amazon.prism.ACTION_PROFILE_ENROLLED_PROTECTED").putExtra("PROFILE_ID_EXTRA", "kid"));
        assertTrue(PlatformSettings.getPipeSeparatedList(app, "voice_view").contains(kid));

        broadcast(new Intent("com.amazon.prism.ACTION_PROFILE_REMOVED_PROTECTED").putExtra("PROFILE_ID_EXTRA", "kid"));
        assertFalse(PlatformSettings.getPipeSeparatedList(app, "voice_view").contains(kid));
        // Removal drops only the protected id and keeps the current profile's entry.
        assertTrue(PlatformSettings.getPipeSeparatedList(app, "voice_view").contains(profile));
    }

    @Test
    public void theRunningServiceTakesEachProfilesSpeechFeedbackAndVerbosity() {
        LoganAccessibilityService service = StartedService.create();
        LoganCore core = service.components;
        // Both choices are stored while the device's own profile is active.
        core.preferences.putBoolean("pref_toggle_speech_feedback", false);
        core.preferences.putString("pref_verbosity", "[{\"title\":\"usage_hints\", \"checked\":false, \"order\":7}]");

        // Another profile with nothing stored speaks, with usage hints; back on the device's own
        // profile, its choices return.
        for (String id : new String[] {"other", "0"}) {
            broadcast(new Intent("com.amazon.device.ACTION_ACTIVE_PROFILE_UPDATED")
                    .putExtra("PROFILE_ID", id).putExtra("PROGRAM_ID", "PCA_FIRE_TV"));
            StartedService.settle(service);
            shadowOf(Looper.getMainLooper()).idle();
            StartedService.settle(service);
            // Speech feedback and usage hints are on only for "other", which has nothing stored.
            // For "0" the stored false values come back.
            assertEquals(id.equals("other"), core.speechFeedbackEnabled);
            assertEquals(id.equals("other"), core.verbosityController.usageHintsEnabled);
        }
    }

    @Test
    public void activeProfileUpdateSwitchesToThatProfile() {
        String other = SystemUtils.hashWithPrefix("other");
        MultiUserA11yProvider.putStringPref(app, "screen_magnifier", other + "|");
        // The raw id is sent, but the database is expected to be opened under its hashed form.
        broadcast(new Intent("com.amazon.device.ACTION_ACTIVE_PROFILE_UPDATED")
                .putExtra("PROFILE_ID", "other").putExtra("PROGRAM_ID", "PCA_FIRE_TV"));
        assertEquals(other, ProfileDatabaseHelper.profileId);
        assertEquals(Arrays.asList("screen_magnifier"), nextTransition().getStringArrayListExtra("desired_techs"));
    }
}
