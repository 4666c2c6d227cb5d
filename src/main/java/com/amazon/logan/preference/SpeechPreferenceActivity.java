/*
 * Shows the speech settings. SpeechPreferenceFragment loads the speech preference XML, binds eight
 * preferences for clicks and changes, and mirrors them into a PreferenceSettings store. Each
 * change is written to the store as a string and logged, and each click is recorded as a metric.
 * onResume copies the stored values back into six lists and the mute switch.
 */
package com.amazon.logan.preference;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;

import app.accessibility5.VoiceViewBaseFragment;
import app.dialogs.AnalyticsCounter;
import app.metrics2.SystemMetrics;

public class SpeechPreferenceActivity extends MainPreferenceActivity {
    @Override
    public final void showPreferenceFragment() {
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.preference_fragment, new SpeechPreferenceFragment())
            .commit();
    }

    public static final class SpeechPreferenceFragment extends VoiceViewBaseFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        private static final String TAG = "SpeechPreferenceActivity";
        /**
         * Created in onCreate, so it stays null if the activity was missing there.
         */
        public PreferenceSettings preferenceStore;
        public Activity activity;

        /**
         * Both listeners are set on each preference that is found, and a key that is not found is
         * only logged.
         */
        public final void bindPreference(String preferenceName) {
            Preference pref = findPreference(preferenceName);
            if (pref != null) {
                pref.setOnPreferenceClickListener(this);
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
            // The store exists before any preference is bound, so change callbacks can write to
            // it.
            preferenceStore = new PreferenceSettings(activity, Looper.myLooper());

            // Add preference XML to fragment.
            addPreferencesFromResource(R.xml.speech_preference);
            bindPreference("pref_reading_speed");
            bindPreference("pref_speech_volume");
            bindPreference("pref_soundback_volume");
            bindPreference("pref_key_echo");
            bindPreference("pref_punctuation_level");
            // pref_verbosity is bound here but is not among the keys that onResume refreshes.
            bindPreference("pref_verbosity");
            bindPreference("pref_identify_caps");
            bindPreference("pref_mute_speech_gesture");
        }

        /**
         * Shows what preferenceStore holds, which the service reads and the quick menu, the speech
         * reset and a profile switch change too.
         */
        @Override
        public final void onResume() {
            super.onResume();
            for (String key : new String[] {"pref_reading_speed", "pref_speech_volume", "pref_soundback_volume",
                    "pref_key_echo", "pref_punctuation_level", "pref_identify_caps"}) {
                String value = preferenceStore.getString(key);
                // A key with nothing stored keeps whatever value the list already shows.
                if (value != null) {
                    ((ListPreference) findPreference(key)).setValue(value);
                }
            }
            ((AccessibleSwitchPreference) findPreference("pref_mute_speech_gesture"))
                    .setChecked(preferenceStore.getBoolean("pref_mute_speech_gesture", false));
        }

        @Override
        public final boolean onPreferenceChange(@NonNull Preference preference, @Nullable Object newValue) {
            if (newValue == null) {
                return false;
            }
            final String key = preference.getKey();
            // The new value is stored in its string form. For example, the switch stores "true"
            // when turned on.
            preferenceStore.putString(key, newValue.toString());
            AnalyticsCounter.logPreferenceChange(activity, preferenceStore, key);
            return true;
        }

        @Override
        public final boolean onPreferenceClick(@NonNull Preference preference) {
            SystemMetrics.recordPreferenceClick(preference.getKey());
            // Returning false leaves the click unhandled, so the preference still performs its
            // usual click action.
            return false;
        }
    }
}
