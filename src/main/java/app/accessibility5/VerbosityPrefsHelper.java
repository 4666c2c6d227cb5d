/*
 * Holds the verbosity list as a JSONArray of entries with title, checked and order, read from the
 * pref_verbosity string in PreferenceSettings, plus a map from each title to its array index. The
 * constructor parses the stored string and falls back to the defaults, saving them too, when it
 * does not parse. Callers edit entries in verbosityJson through the map and save the array
 * themselves.
 */
package app.accessibility5;

import android.util.Log;

import androidx.annotation.NonNull;

import app.dialogs.BuildUtils;

import com.amazon.logan.provider.PreferenceSettings;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * VerbosityPrefsHelper parses verbosity pref from string and restore the default settings.
 */
public final class VerbosityPrefsHelper {
    /**
     * Nine entries with orders 1 to 9; orientation_text is the only one unchecked.
     */
    private static final String DEFAULT_VERBOSITY = "[{\"title\":\"context\", \"checked\":true, \"order\":1}," +
            "{\"title\":\"label\", \"checked\":true, \"order\":2}," +
            "{\"title\":\"role\", \"checked\":true, \"order\":3}," +
            "{\"title\":\"value\", \"checked\":true, \"order\":4}," +
            "{\"title\":\"state\", \"checked\":true, \"order\":5}," +
            "{\"title\":\"index\", \"checked\":true, \"order\":6}," +
            "{\"title\":\"usage_hints\", \"checked\":true, \"order\":7}," +
            "{\"title\":\"orientation_text\", \"checked\":false, \"order\":8}," +
            "{\"title\":\"described_by\", \"checked\":true, \"order\":9}]";
    public static final boolean DEBUG = BuildUtils.isDevBuild;
    private static final String TAG = "VerbosityJSONHelper";

    // Entries whose order is rewritten when the speak-state-before-label setting changes.
    public static final String[] VERBOSITY_KEYS = {
            "state",
            "label",
            "role",
            "value"
    };

    /**
     * Filled once in the constructor; a duplicate title keeps the later index.
     */
    public final HashMap<String, Integer> indexByTitle = new HashMap<>();
    public JSONArray verbosityJson;
    public final PreferenceSettings store;

    public VerbosityPrefsHelper(@NonNull PreferenceSettings store) {
        this.store = store;
        String json = store.getStringOrDefault("pref_verbosity", DEFAULT_VERBOSITY);

        try {
            verbosityJson = new JSONArray(json);
        } catch (JSONException exception) {
            // An unparsable stored list is overwritten in storage as well as in memory.
            resetToDefaults();
        }

        try {
            // An entry without a title stops the loop, so the map keeps only the titles before it.
            for (int index = 0; index < verbosityJson.length(); index++) {
                indexByTitle.put(verbosityJson.getJSONObject(index).getString("title"), index);
            }
        } catch (JSONException exception) {
            Log.e(TAG, BuildUtils.stackTraceToString(exception));
        }
    }

    public final boolean resetToDefaults() {
        try {
            // Storage is rewritten before parsing; false comes back only if the default text fails
            // to parse, leaving verbosityJson as it was.
            store.putString("pref_verbosity", DEFAULT_VERBOSITY);
            verbosityJson = new JSONArray(DEFAULT_VERBOSITY);
            return true;
        } catch (JSONException exception) {
            Log.e(TAG, BuildUtils.stackTraceToString(exception));
        }

        return false;
    }

    /**
     * Sets the "checked" flag of the entry with this title, as VerbosityPrefsController does. The
     * list is not saved here.
     */
    public final void setFlag(@NonNull String title, boolean checked) {
        try {
            // A title missing from the list gets index -1, which fails as a JSON error.
            verbosityJson.getJSONObject(indexByTitle.getOrDefault(title, -1)).put("checked", checked);
        } catch (JSONException exception) {
            if (DEBUG) {
                Log.w(TAG, "Parsing exception", exception);
            }
        }
    }
}
