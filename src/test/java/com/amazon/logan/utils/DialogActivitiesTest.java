/*
 * Each test builds one dialog activity with Robolectric, works its dialog, and checks what the
 * activity started, wrote or whether it finished. AlertDialog2 dialogs are driven through their
 * controller's buttons and message; platform AlertDialogs are driven through ShadowAlertDialog.
 * Tests that wait for a timeout advance the main looper clock with idleFor. The default Locale and
 * the profile database are global, so restore puts them back after every test.
 */
package com.amazon.logan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import accessibility.controls.StartedService;
import app.dialogs.AccessibilityServiceHelper;
import app.dialogs.PlatformSettings;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.provider.ProfileDatabaseHelper;
import com.amazon.logan.tutorial.FireTVTouchExperienceDialog;

import dialog.AlertDialog2;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Each dialog activity starts from its caller's intent and does what its buttons say. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before a test changes the default locale.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(defaultLocale);
        ProfileDatabaseHelper.closeInstance();
    }

    /**
     * The cast fails with ClassCastException if the activity's latest dialog is not an
     * AlertDialog2.
     */
    private static AlertDialog2 shownDialog() {
        return (AlertDialog2) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmEnableOpensTheTouchDialog() {
        ConfirmEnableVoiceViewActivity activity =
                Robolectric.buildActivity(ConfirmEnableVoiceViewActivity.class).setup().get();
        // The neutral button starts FireTVTouchExperienceDialog and closes the prompt.
        shownDialog().controller.neutralButton.performClick();
        idle();
        assertEquals(FireTVTouchExperienceDialog.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unansweredConfirmEnableTurnsTheScreenReaderOff() {
        AccessibilityManager manager = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setTouchExplorationEnabled(true);
        ConfirmEnableVoiceViewActivity activity =
                Robolectric.buildActivity(ConfirmEnableVoiceViewActivity.class).setup().get();

        // Nobody answers for 21 s. By then the activity has sent a TOGGLE_ON_OFF start to the
        // toggle service and is finishing, so its timeout is at most 21 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("com.amazon.logan.settings.TOGGLE_ON_OFF", shadowOf(app).getNextStartedService().getAction());
        assertTrue(activity.isFinishing());
    }

    /**
     * Declares the i18n manager feature, turns the screen reader on and sets the default to FRANCE
     * while FROM_LOCALE is US. The prompt then concerns a change from US to France, and it returns
     * the controller after setup with the dialog showing.
     */
    private ActivityController<ConfirmLocaleChangeActivity> localePrompt() {
        shadowOf(app.getPackageManager()).setSystemFeature("com.fireos.sdk.amazon_i18n_manager", true);
        AccessibilityServiceHelper.enableScreenReader(app);
        Locale.setDefault(Locale.FRANCE);
        Intent intent = new Intent(app, ConfirmLocaleChangeActivity.class)
                .putExtra("com.amazon.logan.FROM_LOCALE", Locale.US);
        return Robolectric.buildActivity(ConfirmLocaleChangeActivity.class, intent).setup();
    }

    @Test
    public void okKeepsTheNewLocale() {
        ActivityController<ConfirmLocaleChangeActivity> controller = localePrompt();
        shownDialog().controller.positiveButton.performClick();
        idle();
        controller.pause();
        assertTrue(controller.get().isFinishing());
        // OK leaves the new default, FRANCE, in place.
        assertEquals(Locale.FRANCE, Locale.getDefault());
    }

    @Test
    public void cancelRestoresTheOldLocale() {
        ActivityController<ConfirmLocaleChangeActivity> controller = localePrompt();
        shownDialog().controller.negativeButton.performClick();
        idle();
        assertTrue(controller.get().isFinishing());
        // Cancel puts back the FROM_LOCALE value, US, as the default.
        assertEquals(Locale.US, Locale.getDefault());
    }

    @Test
    public void typingStyleChoiceIsWritten() {
        TypingStyleAlertDialogActivity activity =
                Robolectric.buildActivity(TypingStyleAlertDialogActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Selects the second entry, index 1. OK must then store activity.values[1] under
        // pref_typing_style.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        PreferenceSettings settings = new PreferenceSettings(app, Looper.getMainLooper());
        assertEquals(activity.values[1], settings.getString("pref_typing_style"));
        assertTrue(settings.getBoolean("typing_style_selected", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmedMagnifierStaysOn() {
        // Magnification is switched on before setup, so the activity opens with the magnifier
        // already on.
        Settings.Secure.putInt(app.getContentResolver(), "accessibility_display_magnification_enabled", 1);
        ActivityController<ScreenMagnifierActivity> controller =
                Robolectric.buildActivity(ScreenMagnifierActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        controller.pause();
        // After a confirmation no toggle is sent, and the magnifier setting stays on.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(PlatformSettings.isMagnificationEnabled(app.getContentResolver()));
    }

    @Test
    public void unconfirmedMagnifierIsTurnedOffAfterTheTimeout() {
        Settings.Secure.putInt(app.getContentResolver(), "accessibility_display_magnification_enabled", 1);
        ActivityController<ScreenMagnifierActivity> controller =
                Robolectric.buildActivity(ScreenMagnifierActivity.class).setup();
        // With no click for 120 s, the activity finishes. By the time it has paused, a
        // screen-magnifier TOGGLE_ON_OFF start has been recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertTrue(controller.get().isFinishing());
        controller.pause();
        assertEquals("com.amazon.screenmagnifier.settings.TOGGLE_ON_OFF", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void networkAndUnavailablePromptsCloseOnOk() {
        ConnectToNetworkActivity connect = Robolectric.buildActivity(ConnectToNetworkActivity.class).setup().get();
        shownDialog().controller.positiveButton.performClick();
        idle();
        assertTrue(connect.isFinishing());

        LoganUnavailableActivity unavailable = Robolectric.buildActivity(LoganUnavailableActivity.class).setup().get();
        // The unavailable message names the default locale's display language.
        assertTrue(shownDialog().controller.message.toString().contains(Locale.getDefault().getDisplayLanguage()));
        shownDialog().controller.positiveButton.performClick();
        idle();
        assertTrue(unavailable.isFinishing());
    }

    @Test
    public void tvNetworkPromptNeedsTheRunningService() {
        // With no LoganAccessibilityService instance, the TV prompt finishes during setup.
        LoganAccessibilityService.instance = null;
        Intent intent = new Intent(app, TVConnectToNetworkActivity.class).putExtra("DISPLAY_NAME", "English");
        TVConnectToNetworkActivity activity =
                Robolectric.buildActivity(TVConnectToNetworkActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tvNetworkPromptClosesWhenCancelled() {
        // After StartedService.create(), the same intent leaves the activity open until its dialog
        // is backed out.
        StartedService.create();
        Intent intent = new Intent(app, TVConnectToNetworkActivity.class).putExtra("DISPLAY_NAME", "English");
        TVConnectToNetworkActivity activity =
                Robolectric.buildActivity(TVConnectToNetworkActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        shownDialog().onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void voiceDownloadingClosesWhenTheVoiceArrives() {
        VoiceDownloadingActivity activity = Robolectric.buildActivity(VoiceDownloadingActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        // The broadcast reaches the receiver only once the main looper runs, hence the idle before
        // the check.
        app.sendBroadcast(new Intent("com.amazon.logan.action.CLOSE_WAIT_ACTIVITY"));
        idle();
        assertTrue(activity.isFinishing());
    }
}
