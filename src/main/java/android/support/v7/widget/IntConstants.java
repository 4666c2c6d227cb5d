package android.support.v7.widget;

import java.util.HashMap;

/** Helpers for the 1-based int constants used in place of enums: names, keys and table entries. */
public final class IntConstants {

    /** Whether lo <= value < hi. */
    public static boolean inRange(double value, float lo, float hi) {
        return value >= lo && value < hi;
    }

    /** The preference key of a screen magnifier setting (1..4, see ScreenMagnifierFragment). */
    public static String magnifierPrefKey(int prefId) {
        switch (prefId) {
            case 1: return "pref_toggle_screen_magnifier";
            case 2: return "pref_toggle_magnify_keyboard_and_navbar";
            case 3: return "pref_toggle_auto_pan_to_screen_updates";
            case 4: return "pref_toggle_reset_zoom_on_new_window";
            default: throw new IllegalArgumentException(String.valueOf(prefId));
        }
    }

    /**
     * The secure setting written for a screen magnifier setting. Reset-zoom has no secure setting
     * of its own, so its preference key is used.
     */
    public static String magnifierSecureSetting(int prefId) {
        switch (prefId) {
            case 1: return "accessibility_display_magnification_enabled";
            case 2:
            case 3: return "accessibility_display_magnification_mode";
            default: return magnifierPrefKey(prefId);
        }
    }

    /** Puts key → value into the table and returns next, so calls can be chained. */
    public static Integer putAndReturn(int value, HashMap<Integer, Integer> table, int key, int next) {
        table.put(key, value);
        return next;
    }

    /** Log name of a sound alert reason. */
    public static String soundReasonName(int reason) {
        return String.valueOf(reason);
    }

    /** Log name of a LoganCore callback. */
    public static String callbackName(int what) {
        return String.valueOf(what);
    }

    /** Name of an utterance type (see Utterance). */
    public static String utteranceTypeName(int type) {
        switch (type) {
            case 1: return "TEXT";
            case 2: return "SSML";
            case 3: return "LINK";
            case 4: return "PAUSE";
            case 5: return "SELECTED";
            case 6: return "INDEX";
            default: return String.valueOf(type);
        }
    }

    /** Log name of a service conflict state. */
    public static String conflictStateName(int state) {
        return String.valueOf(state);
    }

    /** Name of a metric aggregation type (1 = sum, 2 = average; see MetricsManager). */
    public static String aggregationTypeName(int type) {
        return type == 1 ? "SIMPLE_SUM" : type == 2 ? "AVERAGE" : String.valueOf(type);
    }
}
