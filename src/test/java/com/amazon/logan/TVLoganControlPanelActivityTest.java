/*
 * Drives the TV control panel through its list view with touch exploration reported on. startPanel
 * resolves the action, launches the activity and opens the single root group, so every test begins
 * inside the screen reader settings. Clicks go through the list view's shadow and idle the main
 * looper so the menu is rebuilt before counts and titles are read. Stored values are read back
 * through a separate PreferenceSettings on the same context, covering reading speed, the verbosity
 * toggles kept as a JSON array, and the confirm dialog before the screen reader is switched off.
 */
package com.amazon.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.provider.ProfileDatabaseHelper;
import com.amazon.logan.utils.AccessibilityToggleService;

import k0.MenuModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The TV control panel, started by its action with the screen reader running. */
@RunWith(RobolectricTestRunner.class)
public class TVLoganControlPanelActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A second settings instance on the same application context, used only to read back what the
     * panel stores.
     */
    private final PreferenceSettings settings = new PreferenceSettings(context, Looper.getMainLooper());
    private TVLoganControlPanelActivity activity;

    @Before
    public void startPanel() {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setTouchExplorationEnabled(true);
        Intent intent = new Intent("com.amazon.logan.settings.TV_CONTROL_PANEL");
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(TVLoganControlPanelActivity.class.getName(), info.activityInfo.name);
        activity = Robolectric.buildActivity(TVLoganControlPanelActivity.class, intent).setup().get();
        // The root lists the screen reader group; opening it shows the settings.
        assertEquals(1, activity.listView.getAdapter().getCount());
        click(0);
    }

    @After
    public void closeDatabase() {
        // Releases the helper's instance after each test so the next test does not start with it
        // still open.
        ProfileDatabaseHelper.closeInstance();
    }

    private void click(int position) {
        // Idling after the click runs the work it posted to the main looper, so the adapter shows
        // the new menu when the helper returns.
        shadowOf(activity.listView).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(int position) {
        // Each adapter row is a MenuModel.Item whose info carries the title and, for toggles, the
        // checked provider the tests read.
        return ((MenuModel.Item) activity.listView.getAdapter().getItem(position)).info.title;
    }

    @Test
    public void choosingAReadingSpeedStoresItAndClosesTheChoices() {
        // Nine rows: the screen reader switch followed by eight settings, in the order the asserts
        // below fix.
        assertEquals(9, activity.listView.getAdapter().getCount());
        assertEquals(activity.getString(R.string.accessibility_screen_reader_title), title(0));
        assertEquals(activity.getString(R.string.title_pref_reading_speed), title(1));
        assertEquals(activity.getString(R.string.title_pref_verbosity), title(2));
        assertEquals(activity.getString(R.string.title_pref_speech_volume), title(3));
        assertEquals(activity.getString(R.string.title_pref_soundback_volume), title(4));
        assertEquals(activity.getString(R.string.key_echo), title(5));
        assertEquals(activity.getString(R.string.punctuation_level), title(6));
        assertEquals(activity.getString(R.string.screen_reader_tutorial_title), title(7));
        assertEquals(activity.getString(R.string.title_customer_feedback_pref), title(8));

        click(1);
        // The reading speed list shows ten choices; clicking position 5 picks values[5] from the
        // speed values array.
        assertEquals(10, activity.listView.getAdapter().getCount());
        click(5);

        String[] values = activity.getResources().getStringArray(R.array.pref_reading_speed_values);
        assertEquals(values[5], settings.getString("pref_reading_speed"));
        // Back at the panel, whose reading speed now holds the stored choice.
        assertEquals(9, activity.listView.getAdapter().getCount());
        // The activity's kept choice id for the reading speed row follows the stored choice as
        // well.
        assertEquals(105, activity.readingSpeedChoiceId);
    }

    @Test
    public void verbosityTogglesWriteTheJsonAndResetRestoresIt() throws Exception {
        // Position 2 opens verbosity, whose first toggle starts checked.
        click(2);
        // Seven toggles, then the reset entry.
        assertEquals(8, activity.listView.getAdapter().getCount());
        assertTrue(((MenuModel.Item) activity.listView.getAdapter().getItem(0)).info.checkedProvider.isChecked());

        click(0);
        // entry() parses the stored JSON afresh on each call, so this sees what the click wrote
        // rather than anything held in the activity.
        assertFalse(entry("context").getBoolean("checked"));
        assertFalse(((MenuModel.Item) activity.listView.getAdapter().getItem(0)).info.checkedProvider.isChecked());

        // State before label reorders the entries so the state comes first.
        click(6);
        // The order fields are read from storage, so the reorder must be persisted and not only
        // shown.
        assertEquals(2, entry("state").getInt("order"));
        assertEquals(3, entry("label").getInt("order"));

        // Position 7 is the reset entry: context is checked again, state returns to order 5, and
        // the activity's own item 600 is checked too.
        click(7);
        assertTrue(entry("context").getBoolean("checked"));
        assertEquals(5, entry("state").getInt("order"));
        assertTrue(activity.prefItems.get(600).checked);
    }

    /**
     * Scans the stored verbosity array for the entry with the given title; an unknown title fails
     * the test with that title as the message.
     */
    private JSONObject entry(String title) throws Exception {
        JSONArray json = new JSONArray(settings.getString("pref_verbosity"));
        for (int i = 0; i < json.length(); i++) {
            if (json.getJSONObject(i).getString("title").equals(title)) {
                return json.getJSONObject(i);
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void turningTheScreenReaderOffAsksBeforeSendingTheToggle() {
        // Position 0 is the screen reader switch; with the reader on, the click opens a confirm
        // dialog instead of acting at once.
        click(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.accessibility_screen_reader_alert_dialog_message),
                shadowOf(dialog).getMessage().toString());
        // No service has started while the dialog waits for an answer.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Only the positive answer starts the toggle service, checked by its action and component
        // class once the looper has run the click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toggle = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.amazon.logan.settings.TOGGLE_ON_OFF", toggle.getAction());
        assertEquals(AccessibilityToggleService.class.getName(), toggle.getComponent().getClassName());
    }
}
