/*
 * Exercises the text banner control panel with the banner switched on in settings before launch.
 * setUp resolves the action, opens the root group and expects six rows. Tests move through the
 * menus by clicking list positions and idling the main looper, then read values back through their
 * own PreferenceSettings. They cover the banner width list, which writes each highlighted value
 * while moving, restores the stored value on Back and keeps a clicked value past activity
 * destruction. They also cover the indicator switch, restore defaults behind a confirm dialog, and
 * the master switch starting the toggle service.
 */
package com.amazon.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.provider.ProfileDatabaseHelper;

import k0.MenuModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The text banner control panel, started by its action with the banner on. */
@RunWith(RobolectricTestRunner.class)
public class TextBannerControlPanelActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceSettings settings = new PreferenceSettings(context, Looper.getMainLooper());
    private ActivityController<TextBannerControlPanelActivity> controller;
    private TextBannerControlPanelActivity activity;

    @Before
    public void startPanel() {
        // Written before the activity is built, so the panel starts with the banner reported on.
        settings.putBoolean("text_banner_on", true);
        Intent intent = new Intent("com.amazon.logan.settings.TEXT_BANNER_CONTROL_PANEL");
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(TextBannerControlPanelActivity.class.getName(), info.activityInfo.name);
        // The controller is kept so a test can later pause, stop and destroy the activity.
        controller = Robolectric.buildActivity(TextBannerControlPanelActivity.class, intent).setup();
        activity = controller.get();
        click(0);
        // Master switch, appearance, more options, tutorial, restore defaults, feedback.
        assertEquals(6, activity.listView.getAdapter().getCount());
    }

    @After
    public void closeDatabase() {
        ProfileDatabaseHelper.closeInstance();
    }

    private void click(int position) {
        shadowOf(activity.listView).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(int position) {
        return ((MenuModel.Item) activity.listView.getAdapter().getItem(position)).info.title;
    }

    @Test
    public void aChoiceIsPreviewedWhileMovingRevertedOnBackAndKeptWhenSelected() {
        String[] values = activity.getResources().getStringArray(R.array.pref_banner_size_values);
        // The width default is the value held before any preview, and the value Back must put
        // back.
        String stored = activity.getString(R.string.pref_banner_width_default);
        // Position 2 opens more options, whose second row is banner width; opening it lists one
        // row per value in the size array.
        click(2);
        assertEquals(activity.getString(R.string.title_pref_banner_width), title(1));
        click(1);
        assertEquals(values.length, activity.listView.getAdapter().getCount());

        // Moving the highlight previews the value.
        activity.onItemSelected(activity.listView, null, 2, 2);
        assertEquals(values[2], settings.getString("pref_banner_width"));
        activity.onBackPressed();
        assertEquals(stored, settings.getString("pref_banner_width"));

        click(1);
        activity.onItemSelected(activity.listView, null, 3, 3);
        // Highlighting position 3 and then clicking it commits values[3].
        click(3);
        assertEquals(values[3], settings.getString("pref_banner_width"));
        // Selecting closed the choices; leaving the screen keeps the selected value.
        assertEquals(activity.getString(R.string.title_pref_banner_width), title(1));
        // Pausing, stopping and destroying must not undo the committed value the way Back undid
        // the preview.
        controller.pause().stop().destroy();
        assertEquals(values[3], settings.getString("pref_banner_width"));
    }

    @Test
    public void switchesFlipAndRestoreDefaultsAsksFirst() {
        click(2);
        assertEquals(activity.getString(R.string.title_pref_banner_show_indicator), title(0));
        // The default is read from resources, so the test works with whichever boolean is
        // configured; one click stores its opposite.
        boolean indicatorDefault = activity.getResources().getBoolean(R.bool.pref_banner_show_indicator_default);
        click(0);
        // The fallback is the default itself, so this passes only if the opposite was actually
        // stored.
        assertEquals(!indicatorDefault, settings.getBoolean("pref_banner_show_indicator", indicatorDefault));
        // A text colour is written directly so restore defaults has a second changed value to
        // reset.
        settings.putString("pref_banner_text_color", "FFFF00");

        // Back returns to the root list, where position 4 is restore defaults.
        activity.onBackPressed();
        click(4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fallback is the opposite of the default, so the assert cannot pass just by falling
        // back.
        assertEquals(indicatorDefault, settings.getBoolean("pref_banner_show_indicator", !indicatorDefault));
        assertEquals(activity.getString(R.string.pref_banner_text_color_default), settings.getString("pref_banner_text_color"));
    }

    @Test
    public void theMasterSwitchAsksTheToggleService() {
        // With the banner on, clicking the master switch starts the toggle service, identified
        // here by its action.
        click(0);
        Intent toggle = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.amazon.logan.settings.TOGGLE_TEXT_BANNER_ON_OFF", toggle.getAction());
    }
}
