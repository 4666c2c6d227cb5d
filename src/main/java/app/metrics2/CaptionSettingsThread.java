/*
 * Collects a snapshot of accessibility settings on a background thread and schedules it as one
 * metric event. The constructor fills in device-dependent defaults and creates the shared
 * MetricGroup. run then reads screen reader preferences through PreferenceSettings, captioning and
 * tap settings from Settings.Secure, and text banner values, and adds each of them to that group.
 * recordSecureSettings and recordColorSetting are helpers that run uses to turn raw setting values
 * into fields, falling back to the static default maps. Between stages run checks for interruption
 * and abandons the event if interrupted; otherwise it hands the group to MetricsManager at the
 * end.
 */
package app.metrics2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;

import accessibility.tasks.BannerSetting;
import accessibility.tasks.ReadingSpeedDefaults;

import app.dialogs.BuildUtils;
import app.dialogs.SystemUtils;
import app.metrics.CustomData;
import app.metrics.MetricGroup;
import app.metrics.MetricsManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CaptionSettingsThread extends Thread {
    public static final boolean debug = BuildUtils.isDevBuild;
    /**
     * opacityNames is keyed by the alpha byte of an ARGB int with the color bits cleared, and
     * colorNames by the low 24 RGB bits; recordColorSetting masks a value both ways to look it up
     * in each.
     */
    public static final SparseArray<String> opacityNames = new SparseArray<>();
    public static final SparseArray<String> colorNames = new SparseArray<>();
    /**
     * These raw maps hold String to String pairs and are static, so every instance shares them;
     * the constructor writes into defaultPrefs and alexaCaptionDefaults, so each new instance
     * overwrites those entries for all.
     */
    public static final HashMap defaultPrefs = new HashMap<>();
    public static final HashMap captionDefaults = new HashMap<>();
    public static final HashMap alexaCaptionDefaults = new HashMap<>();
    public static final HashMap tapDefaults = new HashMap<>();

    static {
        opacityNames.put(0xff000000, "100");
        opacityNames.put(0xbf000000, "75");
        opacityNames.put(0x7f000000, "50");
        opacityNames.put(0x3f000000, "25");

        // Both 0x80000000 and 0x7f000000 map to "50", and both 0x40000000 and 0x3f000000 map to
        // "25", so either alpha byte gets the same name.
        opacityNames.put(0x80000000, "50");
        opacityNames.put(0x40000000, "25");
        opacityNames.put(0x00000000, "None");

        // A color outside these eight has no name; recordColorSetting only logs it and records no
        // color field.
        colorNames.put(0x000000, "Black");
        colorNames.put(0xFFFFFF, "White");
        colorNames.put(0xFF0000, "Red");
        colorNames.put(0x00FF00, "Green");
        colorNames.put(0x0000FF, "Blue");
        colorNames.put(0xFFFF00, "Yellow");
        colorNames.put(0xFF00FF, "Magenta");
        colorNames.put(0x00FFFF, "Cyan");

        // Fallbacks that run uses when PreferenceSettings has no value for a key; they are stored
        // as strings because they are recorded with addString.
        defaultPrefs.put("pref_reading_speed", Integer.toString(100));
        defaultPrefs.put("pref_speech_volume", Integer.toString(ReadingSpeedDefaults.speechVolumeDefault));
        defaultPrefs.put("pref_soundback_volume", Integer.toString(ReadingSpeedDefaults.soundVolumeDefault));
        defaultPrefs.put("pref_key_echo", Integer.toString(3));
        defaultPrefs.put("pref_punctuation_level", Integer.toString(1));
        defaultPrefs.put("pref_identify_caps", Integer.toString(1));
        defaultPrefs.put("pref_toggle_full_mute", Boolean.toString(false));
        defaultPrefs.put("pref_toggle_braille_focus_indicator", Boolean.toString(true));

        // Fallbacks for recordSecureSettings when Settings.Secure returns null or an empty string
        // for the key.
        captionDefaults.put("accessibility_captioning_edge_type", "0");
        captionDefaults.put("accessibility_captioning_typeface", "default");
        captionDefaults.put("accessibility_captioning_font_scale", "1.0");

        alexaCaptionDefaults.put("accessibility_alexa_captioning_edge_type", "0");
        alexaCaptionDefaults.put("accessibility_alexa_captioning_typeface", "default");
        alexaCaptionDefaults.put("accessibility_alexa_captioning_typeface_caps", "0");
        // Alexa CC Text Size key is added in the constructor
        tapDefaults.put("tap_to_alexa", "0");
    }

    @NonNull
    public final Context context;
    @NonNull
    public final MetricGroup metrics;
    @NonNull
    public final PreferenceSettings provider;
    public final ContentResolver resolver;

    public CaptionSettingsThread(@NonNull Context _context) {
        context = _context;
        resolver = context.getContentResolver();
        // The settings provider is built with the looper of the thread calling the constructor,
        // not of this thread.
        provider = new PreferenceSettings(context, Looper.myLooper());
        // One MetricGroup collects everything recorded during run and is scheduled once at the
        // end.
        metrics = new MetricGroup("yh7eidcy", "xugf/2/0a330410");

        // Alexa CC Text size
        try {
            // The caption text size default comes from another package's resources; getIdentifier
            // returns 0 when no resource has that name, which is handled below.
            Resources speechResources = context.getPackageManager().getResourcesForApplication("com.amazon.speechui");
            int alexaCCTextSizeRes = speechResources.getIdentifier("default_caption_text_size", "dimen", "com.amazon.speechui");
            if (alexaCCTextSizeRes != 0) {
                // getDimension converts the dimension to pixels for the current display, and the
                // float is stored as its string form.
                alexaCaptionDefaults.put("accessibility_alexa_captioning_text_size", Float.toString(speechResources.getDimension(alexaCCTextSizeRes)));
            } else {
                Log.w("SubsettingsMetrics", "Alexa CC default text size resource not found");
                alexaCaptionDefaults.put("accessibility_alexa_captioning_text_size", "default");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("SubsettingsMetrics", "Could not find speechui package");
            alexaCaptionDefaults.put("accessibility_alexa_captioning_text_size", "default");
        }

        // Default braille table
        defaultPrefs.put("preferredBrailleTable", context.getString(R.string.default_braille_table));
    }

    /**
     * colorValue is a decimal int string holding an ARGB color. A null value records "default" for
     * both fields. An unknown opacity or color is logged and that field alone is left out. A value
     * that isn't an int makes parseInt throw to the caller.
     */
    public void recordColorSetting(@NonNull String keyPrefix, @Nullable String colorValue) {
        if (colorValue == null) {
            metrics.addString(keyPrefix, "default");
            metrics.addString(keyPrefix + "_opacity", "default");
        } else {
            // Example: "-16777216" parses to 0xff000000; its alpha mask gives "100", and its low
            // 24 bits, 0x000000, give "Black".
            final String opacityName = opacityNames.get(Integer.parseInt(colorValue) & 0xff000000);
            if (opacityName != null) {
                metrics.addString(keyPrefix + "_opacity", opacityName);
            } else {
                Log.e("SubsettingsMetrics", "Unknown opacity when recording captioning settings: ".concat(colorValue));
            }
            final String colorName = colorNames.get(Integer.parseInt(colorValue) & 0xffffff);
            if (colorName != null) {
                metrics.addString(keyPrefix, colorName);
            } else {
                Log.e("SubsettingsMetrics", "Unknown color when recording captioning settings: ".concat(colorValue));
            }
        }
    }

    /**
     * The live secure setting wins; if it is null or empty the map's default is used, so every key
     * in the map yields a field.
     */
    public void recordSecureSettings(@NonNull HashMap keyValueMap) {
        String value;
        for (Map.Entry<String, String> entry : ((Map<String, String>) keyValueMap).entrySet()) {
            value = Settings.Secure.getString(resolver, entry.getKey());
            if (value == null || value.isEmpty()) {
                value = entry.getValue();
            }
            metrics.addString(entry.getKey(), value);
        }
    }

    @Override
    public void run() {
        // VoiceView preferences and verbosity are recorded only when voiceview_on is true; the
        // later stages run regardless.
        boolean voiceViewOn = provider.getBoolean("voiceview_on", false);
        if (voiceViewOn) {
            for (Map.Entry<String, String> entry : ((Map<String, String>) defaultPrefs).entrySet()) {
                String value = provider.getString(entry.getKey());
                if (value == null) {
                    value = entry.getValue();
                }
                metrics.addString(entry.getKey(), value);
            }
            // Thread.interrupted also clears the flag; returning here skips scheduling, so nothing
            // collected so far is sent.
            if (Thread.interrupted()) {
                Log.i("SubsettingsMetrics", "SubsettingsMetricsThread interrupted before completion");
                return;
            }

            try {
                HashMap<String, Boolean> defaultVerbosity;
                defaultVerbosity = new HashMap<>();
                // The titles in this default list are the only verbosity fields that can be
                // recorded.
                final JSONArray defaultJsonValue = new JSONArray("[{\"title\":\"context\", \"checked\":true, \"order\":1},{\"title\":\"label\", \"checked\":true, \"order\":2},{\"title\":\"role\", \"checked\":true, \"order\":3},{\"title\":\"value\", \"checked\":true, \"order\":4},{\"title\":\"state\", \"checked\":true, \"order\":5},{\"title\":\"index\", \"checked\":true, \"order\":6},{\"title\":\"usage_hints\", \"checked\":true, \"order\":7},{\"title\":\"orientation_text\", \"checked\":false, \"order\":8},{\"title\":\"described_by\", \"checked\":true, \"order\":9}]");
                String verbosityString = provider.getString("pref_verbosity");
                // With no stored preference the defaults are used. A stored string that isn't a
                // JSON array throws to the outer catch, which logs it, and then no verbosity
                // fields are recorded.
                JSONArray verbosityArray = verbosityString == null ? defaultJsonValue : new JSONArray(verbosityString);

                for (int i = 0; i < defaultJsonValue.length(); ++i) {
                    JSONObject item = defaultJsonValue.getJSONObject(i);
                    defaultVerbosity.put(item.getString("title"), item.getBoolean("checked"));
                }
                // Stored items override only titles already present in the defaults; unknown
                // titles are dropped, and an item that lacks a title or a boolean checked is
                // skipped by the inner catch. Example: [{"title":"role","checked":false}] records
                // verbosity_role false and the other eight titles at their defaults.
                for (int i = 0; i < verbosityArray.length(); ++i) {
                    try {
                        JSONObject item = verbosityArray.getJSONObject(i);
                        String key = item.getString("title");
                        boolean value = item.getBoolean("checked");
                        if (defaultVerbosity.containsKey(key)) {
                            defaultVerbosity.put(key, value);
                        }
                    } catch (JSONException e) {
                    }
                }

                for (Map.Entry<String, Boolean> entry : ((Map<String, Boolean>) defaultVerbosity).entrySet()) {
                    String key = entry.getKey();
                    boolean value = entry.getValue();
                    metrics.addBoolean("verbosity_" + key, value);
                }
            } catch (JSONException e) {
                Log.e("SubsettingsMetrics", e.toString());
            }
            if (Thread.interrupted()) {
                Log.i("SubsettingsMetrics", "SubsettingsMetricsThread interrupted before completion");
                return;
            }
        }

        String value;

        // CC Status
        boolean ccEnabled = Settings.Secure.getInt(resolver, "accessibility_captioning_enabled", 0) == 1;
        if (ccEnabled) {
            recordSecureSettings(captionDefaults);
            recordColorSetting("accessibility_captioning_window_color",
                    Settings.Secure.getString(resolver, "accessibility_captioning_window_color"));
            recordColorSetting("accessibility_captioning_background_color",
                    Settings.Secure.getString(resolver, "accessibility_captioning_background_color"));
            recordColorSetting("accessibility_captioning_foreground_color",
                    Settings.Secure.getString(resolver, "accessibility_captioning_foreground_color"));
            if (Thread.interrupted()) {
                Log.i("SubsettingsMetrics", "SubsettingsMetricsThread interrupted before completion");
                return;
            }
        }

        if (SystemUtils.isKnightDevice()) {
            // Tap to Alexa
            recordSecureSettings(tapDefaults);
            if (Thread.interrupted()) {
                Log.i("SubsettingsMetrics", "SubsettingsMetricsThread interrupted before completion");
                return;
            }
        }

        if (SystemUtils.isFireTV()) {
            // TextBanner Settings
            boolean bannerOn = provider.getBoolean("text_banner_on", false);
            if (bannerOn) {
                for (BannerSetting setting : BannerSetting.values()) {
                    // Each value is the stored string or the setting's default string resource,
                    // converted to a float by ordinal position below; a value that fails to parse
                    // throws out of run before anything is scheduled.
                    value = provider.getStringOrDefault(setting.prefKey, context.getString(setting.defaultValueRes));
                    Float parsed = null;
                    switch (setting.ordinal()) {
                        case 0:
                        case 4:
                        case 5:
                        case 16: {
                            parsed = Float.parseFloat(value);
                            break;
                        }
                        case 1:
                        case 2:
                        case 3: {
                            // These positions hold hex strings, so "ff" becomes 255.0.
                            parsed = (float) Integer.parseInt(value, 16);
                            break;
                        }
                        case 6:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15: {
                            // Boolean.parseBoolean accepts "true" in any case as 1; anything else
                            // gives 0.
                            if (Boolean.parseBoolean(value)) {
                                parsed = 1.0f;
                            } else {
                                parsed = 0.0f;
                            }
                            break;
                        }
                        case 7:
                        case 9:
                        case 10: {
                            // Horizontal positions accept a word or a Gravity constant as a
                            // decimal string: LEFT | START is 8388611 and CENTER is 17. Only the
                            // literal "right" gives 2.
                            if (value.equals("left") || value.equals(Integer.toString(Gravity.LEFT | Gravity.START))) {
                                parsed = 0.0f;
                            } else if (value.equals("center") || value.equals(Integer.toString(Gravity.CENTER))) {
                                parsed = 1.0f;
                            } else if (value.equals("right")) {
                                parsed = 2.0f;
                            }
                            // With no horizontal match, control falls through into case 8, so
                            // "top" or "bottom" can still match; any other value leaves parsed
                            // null.
                            if (parsed != null) {
                                break;
                            }
                            // Any other value is read as a vertical position
                        }
                        case 8: {
                            if (value.equals("top")) {
                                parsed = 0.0f;
                            } else if (value.equals("bottom")) {
                                parsed = 1.0f;
                            }
                            break;
                        }
                        // Any other ordinal records nothing.
                        default:
                            break;
                    }
                    // Only values that converted are added, as custom data under the setting's log
                    // name, while the group is locked.
                    if (parsed != null) {
                        synchronized (metrics) {
                            metrics.customData.add(new CustomData(parsed.doubleValue(), setting.logName));
                        }
                    }
                }
            }
            if (Thread.interrupted()) {
                Log.i("SubsettingsMetrics", "SubsettingsMetricsThread interrupted before completion");
                return;
            }
        }

        // Alexa CC Status
        boolean alexaCcEnabled = Settings.Secure.getInt(resolver, "accessibility_alexa_captioning_enabled", 0) == 1;
        if (alexaCcEnabled) {
            recordSecureSettings(alexaCaptionDefaults);
            recordColorSetting("accessibility_alexa_captioning_window_color",
                    Settings.Secure.getString(resolver, "accessibility_alexa_captioning_window_color"));
            recordColorSetting("accessibility_alexa_captioning_background_color",
                    Settings.Secure.getString(resolver, "accessibility_alexa_captioning_background_color"));
            recordColorSetting("accessibility_alexa_captioning_foreground_color",
                    Settings.Secure.getString(resolver, "accessibility_alexa_captioning_foreground_color"));
        }

        // Without a MetricsManager instance, the collected group is dropped and nothing is logged.
        final MetricsManager metricsHelper = MetricsManager.getInstance();
        if (metricsHelper != null) {
            metricsHelper.scheduleMetricRecording(metrics);
        }
    }
}
