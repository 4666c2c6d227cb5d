/*
 * Tests the accessibility shortcut end to end through secure and system settings. One test assigns
 * colour inversion on the preference screen and then starts the shortcut service twice. The other
 * assigns mono audio in settings directly and checks the toast and the system setting.
 * pressShortcut resolves the shortcut action through the manifest and starts the service with it,
 * and awaitSecure polls because secure settings are written from another thread. The profile
 * database helper is closed after each test.
 */
package com.amazon.logan.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.logan.R;
import com.amazon.logan.preference.AccessibilityShortcutPreferenceActivity;
import com.amazon.logan.provider.ProfileDatabaseHelper;

import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The accessibility shortcut: the screen that assigns it and the service that performs it. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityShortcutServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @After
    public void closeDatabase() {
        // Closing the helper after each test means the next test opens its own database.
        ProfileDatabaseHelper.closeInstance();
    }

    private void awaitSecure(String name, String expected) throws InterruptedException {
        // Secure settings are written on a thread of their own.
        for (int i = 0; i < 100 && !expected.equals(Settings.Secure.getString(resolver, name)); i++) {
            Thread.sleep(20);
        }
        assertEquals(expected, Settings.Secure.getString(resolver, name));
    }

    private void pressShortcut() {
        Intent intent = new Intent("com.amazon.logan.settings.ACCESSIBILITY_SHORTCUT").setPackage(context.getPackageName());
        // Checks that the action is routed to the shortcut service before starting that service
        // with the same intent.
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        assertEquals(AccessibilityShortcutService.class.getName(), info.serviceInfo.name);
        Robolectric.buildService(AccessibilityShortcutService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAssignedShortcutTogglesColourInversion() throws Exception {
        // Setup is marked complete in secure settings before the screen or the service runs.
        Settings.Secure.putInt(resolver, "user_setup_complete", 1);
        Activity screen = Robolectric.buildActivity(AccessibilityShortcutPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup options = screen.findViewById(R.id.accessibility_shortcut_options);
        // Checking the inversion option stores "color_inversion_on_off" as the assigned shortcut.
        options.check(R.id.toggle_color_inversion);
        awaitSecure("accessibility_shortcut", "color_inversion_on_off");

        // Each press flips inversion, first to 1 and then back to 0.
        pressShortcut();
        awaitSecure("accessibility_display_inversion_enabled", "1");
        pressShortcut();
        awaitSecure("accessibility_display_inversion_enabled", "0");
    }

    @Test
    public void monoAudioIsToggledWithAToast() throws Exception {
        Settings.Secure.putInt(resolver, "user_setup_complete", 1);
        // Assigns mono audio directly without using the screen.
        Settings.Secure.putString(resolver, "accessibility_shortcut", "master_mono");
        pressShortcut();
        assertEquals(context.getString(R.string.mono_shortcut_enabled), ShadowToast.getTextOfLatestToast());
        // Mono audio is stored in system settings, not secure settings, and a toast reports that
        // it is on.
        assertEquals(1, Settings.System.getInt(resolver, "master_mono", 0));
    }
}
