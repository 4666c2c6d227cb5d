/*
 * Connects the verbosity screen's switches to the verbosity list held by VerbosityPrefsHelper and
 * saved under pref_verbosity. The constructor loads the screen into the given fragment, finds the
 * six switches, shows the stored values on them and registers itself as click and change listener
 * on them and on the reset entry. A switch change edits the matching JSON entry, either its
 * checked flag or, for speak-state-before-label, the orders of four entries, then saves the whole
 * list. A click on reset restores the defaults in storage and on the switches.
 */
package app.accessibility5;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.R;
import com.amazon.logan.preference.AccessibleSwitchPreference;
import com.amazon.logan.provider.PreferenceSettings;

import app.dialogs.AnalyticsCounter;
import app.dialogs.BuildUtils;
import app.dialogs.JapaneseHelper;
import app.metrics2.SystemMetrics;
import preferences.PreferenceListFragment;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class VerbosityPrefsController implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    private static final boolean DEBUG = BuildUtils.isDevBuild;
    private static final String PREF_VERBOSITY_PREFIX = "pref_";

    @NonNull
    public final Context context;
    @NonNull
    public final VerbosityPrefsHelper helper;
    public final AccessibleSwitchPreference contextPref;
    public final AccessibleSwitchPreference rolePref;
    public final AccessibleSwitchPreference indexPref;
    public final AccessibleSwitchPreference orientationTextPref;
    public final AccessibleSwitchPreference usageHintsPref;
    public final AccessibleSwitchPreference speakStateBeforeLabelPref;
    @NonNull
    public final PreferenceSettings store;

    public VerbosityPrefsController(@NonNull PreferenceListFragment fragment, @NonNull Activity activity) {
        context = activity;

        // store and helper are built before the screen loads, since showStoredList reads the
        // helper's parsed list.
        store = new PreferenceSettings(context, Looper.myLooper());

        helper = new VerbosityPrefsHelper(store);

        fragment.addPreferencesFromResource(R.xml.verbosity_preferences);

        contextPref = (AccessibleSwitchPreference) fragment.findPreference("pref_context");
        rolePref = (AccessibleSwitchPreference) fragment.findPreference("pref_role");
        indexPref = (AccessibleSwitchPreference) fragment.findPreference("pref_index");
        orientationTextPref = (AccessibleSwitchPreference) fragment.findPreference("pref_orientation_text");
        usageHintsPref = (AccessibleSwitchPreference) fragment.findPreference("pref_usage_hints");
        speakStateBeforeLabelPref = (AccessibleSwitchPreference) fragment.findPreference("pref_speak_state_before_label");
        showStoredList();

        attachListeners(contextPref);
        attachListeners(rolePref);
        attachListeners(indexPref);
        attachListeners(orientationTextPref);
        attachListeners(usageHintsPref);
        attachListeners(speakStateBeforeLabelPref);
        attachListeners(fragment.findPreference("pref_reset_to_default_verbosity"));
    }

    /**
     * Shows on each switch what pref_verbosity holds for its entry, read as the TV control panel
     * reads it: the entry's checked flag, and for speak-state-before-label whether the state entry
     * has the first order of JapaneseHelper.stateFirstOrders. A list that does not parse was
     * replaced by the defaults in the helper.
     */
    public final void showStoredList() {
        AccessibleSwitchPreference[] switches = {contextPref, rolePref, indexPref, orientationTextPref, usageHintsPref, speakStateBeforeLabelPref};
        for (AccessibleSwitchPreference pref : switches) {
            boolean stateOrder = pref == speakStateBeforeLabelPref;
            // Switch keys are pref_ plus an entry title, so pref_usage_hints reads entry
            // usage_hints; a null switch or a title not in the list leaves the switch as it is.
            Integer index = pref == null ? null
                    : helper.indexByTitle.get(stateOrder ? "state" : pref.getKey().substring(PREF_VERBOSITY_PREFIX.length()));
            try {
                if (index != null) {
                    JSONObject entry = helper.verbosityJson.getJSONObject(index);
                    pref.setChecked(stateOrder ? entry.getInt("order") == JapaneseHelper.stateFirstOrders[0] : entry.getBoolean("checked"));
                }
            } catch (JSONException e) {
                Log.e("VerbosityJSONHelper", BuildUtils.stackTraceToString(e));
            }
        }
    }

    public final void attachListeners(@Nullable Preference pref) {
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
            pref.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(@NonNull Preference preference, Object o) {
        String key = preference.getKey();
        // The value must be a Boolean, as switch preferences pass.
        boolean checked = (Boolean) o;
        HashMap<String, Integer> indexByTitle = helper.indexByTitle;
        if (key.equals("pref_speak_state_before_label")) {
            // orders[i] is paired by position with VERBOSITY_KEYS (state, label, role, value), so
            // each order array must have at least four entries.
            int[] orders = checked ? JapaneseHelper.stateFirstOrders : JapaneseHelper.stateLastOrders;
            int i = 0;
            for (String title : VerbosityPrefsHelper.VERBOSITY_KEYS) {
                int order = orders[i];
                i++;
                try {
                    // A title missing from the list maps to -1 and getJSONObject(-1) throws, so
                    // that entry is skipped after logging while the rest are still written.
                    helper.verbosityJson.getJSONObject(indexByTitle.getOrDefault(title, -1)).put("order", order);
                } catch (JSONException e) {
                    Log.e("VerbosityJSONHelper", BuildUtils.stackTraceToString(e));
                }
            }
            if (VerbosityPrefsHelper.DEBUG) {
                Objects.toString(helper.verbosityJson);
            }
        } else {
            // Other keys drop pref_ to get the entry title, so pref_index sets the checked flag of
            // entry index.
            String title = key.substring(PREF_VERBOSITY_PREFIX.length());
            try {
                helper.verbosityJson.getJSONObject(indexByTitle.getOrDefault(title, -1)).put("checked", checked);
            } catch (JSONException e) {
                if (VerbosityPrefsHelper.DEBUG) {
                    Log.w("VerbosityJSONHelper", "Parsing exception", e);
                }
            }
        }
        // The whole list is saved on every change, and returning true lets the switch show the new
        // value.
        helper.store.putString("pref_verbosity", helper.verbosityJson.toString());
        AnalyticsCounter.logPreferenceChange(context, store, key);

        return true;
    }

    @Override
    public boolean onPreferenceClick(@NonNull Preference preference) {
        boolean handled = false;
        String key = preference.getKey();
        if ("pref_reset_to_default_verbosity".equals(key)) {
            // Reset rewrites storage and the parsed list, then sets the switches to match the
            // defaults: context, role, index and usage hints on, orientation text off, and
            // speak-state-before-label off.
            helper.resetToDefaults();

            contextPref.setChecked(true);
            rolePref.setChecked(true);
            indexPref.setChecked(true);
            if (orientationTextPref != null) {
                orientationTextPref.setChecked(false);
            }

            if (usageHintsPref != null) {
                usageHintsPref.setChecked(true);
            }

            if (speakStateBeforeLabelPref != null) {
                speakStateBeforeLabelPref.setChecked(false);
            }

            handled = true;
        }
        SystemMetrics.recordPreferenceClick(key);
        // Only reset reports the click as handled; every click, handled or not, is recorded in
        // SystemMetrics.
        return handled;
    }
}
