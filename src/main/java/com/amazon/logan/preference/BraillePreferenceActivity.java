/*
 * Hosts the braille settings screen. The activity shows BraillePreferenceFragment, which loads the
 * braille preference XML and listens to three preferences. A user edit passes through
 * onPreferenceChange, which refuses full mute while no braille display name is stored, then writes
 * the value to m_settings as a string and logs it. onDatabaseChanged and onResume pull the stored
 * values back into the two switches, and onResume also syncs the braille table list.
 */
package com.amazon.logan.preference;

import amazon.fluid.preference.ListPreference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.R;

import app.accessibility5.VoiceViewBaseFragment;
import app.dialogs.AnalyticsCounter;

import java.util.ArrayList;

public class BraillePreferenceActivity extends MainPreferenceActivity {

    @Override
    public final void showPreferenceFragment() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.preference_fragment, new BraillePreferenceFragment())
                .commit();
    }

    /**
     * Braille settings. Changes are written to m_settings. Changes from the database are
     * copied back into the two switches.
     */
    public static final class BraillePreferenceFragment extends VoiceViewBaseFragment implements Preference.OnPreferenceChangeListener {
        private static final String TAG = "BraillePreferenceActivity";

        /**
         * Both switch fields stay null if onCreate returned early because the activity was
         * missing.
         */
        public AccessibleSwitchPreference fullMutePreference;
        public AccessibleSwitchPreference focusIndicatorPreference;
        public Activity activity;

        /**
         * Registers this fragment as the change listener for one key. A key that is not found is
         * only logged.
         */
        public final void bindPreference(String preferenceName) {
            Preference pref = findPreference(preferenceName);
            if (pref != null) {
                pref.setOnPreferenceChangeListener(this);
            } else {
                Log.e(TAG, String.format("Preference with name '%s' not found.", preferenceName));
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "Context is null.");
                return;
            }

            // Add preference XML to fragment.
            addPreferencesFromResource(R.xml.braille_preferences);

            // Save references to switch preferences
            fullMutePreference = (AccessibleSwitchPreference)findPreference("pref_toggle_full_mute");
            focusIndicatorPreference = (AccessibleSwitchPreference)findPreference("pref_toggle_braille_focus_indicator");

            // The table list is bound like the switches, so a table choice also goes through
            // onPreferenceChange and gets stored.
            bindPreference("pref_toggle_full_mute");
            bindPreference("preferredBrailleTable");
            bindPreference("pref_toggle_braille_focus_indicator");

        }


        @Override
        public final void onDatabaseChanged() {
            // Only the two switch keys are refreshed here, and the braille table is synced in
            // onResume.
            ArrayList<String> keys = new ArrayList<>();
            keys.add("pref_toggle_full_mute");
            keys.add("pref_toggle_braille_focus_indicator");
            for (String key : keys) {
                String value = m_settings.getString(key);
                // Each stored string is routed through onPreferenceChanged, which sets the
                // matching switch.
                onPreferenceChanged(key, value);
            }
        }

        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue == null) {
                return false;
            }
            final String key = preference.getKey();

            // Prevent full mute from being turned on if no display is connected.
            if (key.equals("pref_toggle_full_mute")) {
                // A missing display name counts as empty, so the check fails. The check runs only
                // when full mute is being turned on.
                String connectedDisplay = m_settings.getStringOrDefault("pref_connected_braille_display_name", "");
                // parseBoolean ignores case, so "TRUE" also counts as turning mute on. Turning
                // mute off always passes this check.
                if (Boolean.parseBoolean(newValue.toString()) && connectedDisplay.equals("")) {
                    return false;
                }
            }

            // Values are stored as strings. For example, a switch turned on stores "true" and a
            // table choice stores its list value.
            m_settings.putString(key, newValue.toString());
            AnalyticsCounter.logPreferenceChange(activity, m_settings, key);
            return true;
        }

        @Override
        public final void onPreferenceChanged(@NonNull String key, @Nullable String value) {
            switch (key) {
                case "pref_toggle_full_mute":
                    // Boolean.valueOf treats null or any text other than "true" as false, so a
                    // missing value unchecks the switch.
                    fullMutePreference.setChecked(Boolean.valueOf(value));
                    break;
                case "pref_toggle_braille_focus_indicator":
                    focusIndicatorPreference.setChecked(Boolean.valueOf(value));
                    break;
                default:
                    super.onPreferenceChanged(key, value);
                    break;
            }
        }

        @Override
        public final void onResume() {
            super.onResume();
            fullMutePreference.setChecked(m_settings.getBoolean("pref_toggle_full_mute", false));
            // The defaults differ when nothing is stored: full mute reads as off and the focus
            // indicator reads as on.
            focusIndicatorPreference.setChecked(m_settings.getBoolean("pref_toggle_braille_focus_indicator", true));
            ListPreference braillePref = (ListPreference) findPreference("preferredBrailleTable");
            String brailleTable = m_settings.getString("preferredBrailleTable");
            // Updates the list only when a table is stored and it differs from the list value.
            if (brailleTable != null && !brailleTable.equals(braillePref.getValue())) {
                braillePref.setValue(brailleTable);
            }
        }
    }
}
