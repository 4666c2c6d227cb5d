/*
 * Loads a tutorial list suited to the device and gives each tutorial entry a TutorialClickListener
 * that starts one shared intent with the entry's position. Fire tablets get all six tutorials and
 * the BASIC_GESTURES action; Knight devices get three, or four when table navigation is enabled,
 * and the KNIGHT_TUTORIAL_WELCOME action.
 */
package app.accessibility5;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import com.amazon.logan.R;

import app.dialogs.SystemUtils;

public final class TutorialPrefsFragment extends VoiceViewBaseFragment {
    public static final int[] ALL_TUTORIAL_IDS = {
            R.string.pref_basic_gesture_tutorial,
            R.string.pref_text_entry_tutorial,
            R.string.pref_advanced_gestures_tutorial,
            R.string.pref_device_navigation_tutorial,
            R.string.pref_more_gestures_tutorial,
            R.string.pref_table_navigation_tutorial
    };
    public static final int[] KNIGHT_TUTORIAL_IDS = {
            R.string.pref_basic_gesture_tutorial,
            R.string.pref_text_entry_tutorial,
            R.string.pref_more_gestures_tutorial
    };
    /**
     * KNIGHT_TUTORIAL_IDS with the table tutorial appended, used when table navigation is enabled.
     */
    public static final int[] KNIGHT_TABLE_TUTORIAL_IDS = {
            R.string.pref_basic_gesture_tutorial,
            R.string.pref_text_entry_tutorial,
            R.string.pref_more_gestures_tutorial,
            R.string.pref_table_navigation_tutorial
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        int[] tutorialTitles;
        if (SystemUtils.isFireTablet()) {
            addPreferencesFromResource(R.xml.tutorial_preferences);
            tutorialTitles = ALL_TUTORIAL_IDS;
            intent = new Intent("android.accessibility.BASIC_GESTURES");
        } else if (SystemUtils.deviceType == SystemUtils.DeviceType.Knight) {
            boolean tableNavigationEnabled = SystemUtils.isTableNavigationEnabled();
            int[] tableNav = KNIGHT_TUTORIAL_IDS;
            addPreferencesFromResource(tableNavigationEnabled ? R.xml.knight_tutorial_with_tablenav_preferences : R.xml.knight_tutorial_preferences);
            if (tableNavigationEnabled) {
                tableNav = KNIGHT_TABLE_TUTORIAL_IDS;
            }
            intent = new Intent("com.amazon.logan.action.KNIGHT_TUTORIAL_WELCOME");
            tutorialTitles = tableNav;
        } else {
            // Any other device loads no preferences and attaches no listeners.
            return;
        }
        // i counts every id, including ones whose preference is missing, so each listener gets its
        // id's position in the chosen array: the table tutorial is 3 on Knight with table
        // navigation but 5 on Fire tablets.
        int i = 0;
        for (int title : tutorialTitles) {
            Preference pref = findPreference(getString(title));
            if (pref == null) {
                Log.e("TutorialPrefsFragment", "Unable to initialize preference:" + getString(title));
            } else {
                pref.setOnPreferenceClickListener(new TutorialClickListener(this, title, i, intent));
            }
            i++;
        }
    }
}
