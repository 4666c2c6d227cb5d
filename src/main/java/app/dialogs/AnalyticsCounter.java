/*
 * Keeps named event tallies in two static maps, one for foreground events and one for background
 * events, and turns preference changes into metric events. Both count methods go through the
 * synchronized incrementCounter, which creates a counter on first use and then increments it.
 * logPreferenceChange reads the new value of the changed key, formats it in a way chosen per key,
 * and submits one event through MetricsRecorder. Keys it does not list produce nothing.
 */
package app.dialogs;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import app.accessibility3.SystemPropertyConfig;
import app.metrics.MetricGroup;
import app.metrics2.MetricsRecorder;
import accessibility.tasks.ReadingSpeedDefaults;
import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple counter with analytics tracking capabilities.
 */
@AnyThread
public final class AnalyticsCounter {
    public static int count;

    public static final boolean DEBUG = BuildUtils.isDevBuild;

    /**
     * HashMap is not thread-safe by itself; the count methods change it only through the
     * synchronized incrementCounter.
     */
    public static final HashMap<String, AtomicInteger> counters = new HashMap<>();

    public static final HashMap<String, AtomicInteger> backgroundCounters = new HashMap<>();

    @AnyThread
    public static synchronized void incrementCounter(final String name,
                                                      @NonNull final HashMap<String, AtomicInteger> counters) {
        // computeIfAbsent creates a zero counter for a new name, so the first event for a name
        // leaves its count at 1. The method lock makes the map insert and the increment one step
        // across threads.
        final AtomicInteger counter = counters.computeIfAbsent(name, key -> new AtomicInteger());
        counter.incrementAndGet();
        // Runs only on dev builds where SystemPropertyConfig is enabled and its metricsLevel is
        // not -1; a disabled config counts as level -1.
        if (DEBUG && (SystemPropertyConfig.ENABLED ? SystemPropertyConfig.metricsLevel : -1) != -1) {
            counter.toString();
        }
    }

    public static void countEvent(final String name) {
        incrementCounter(name, counters);
    }

    @AnyThread
    public static void countBackgroundEvent(final String name) {
        incrementCounter(name, backgroundCounters);
    }

    /**
     * Logs the change of preference settings.
     *
     * @param context    Application context
     * @param preference Preference settings object
     * @param key        Preference key
     */
    public static void logPreferenceChange(
            @NonNull final Context context,
            @NonNull final PreferenceSettings preference,
            @NonNull final String key) {
        // Each case reads the stored value with its own default, builds one event and submits it.
        // All cases except the two braille cases use the same pair of event identifiers.
        switch (key) {
            case "pref_key_echo": {
                // Integer settings are sent as float strings; for example, a stored echo level of
                // 3 becomes "3.0".
                final String keyEcho = String.valueOf(
                        preference.getInt("pref_key_echo", 3) * 1.0f);
                final MetricGroup event = MetricsRecorder.createEvent("3v3l/2/02330400", "yh7eidcy");
                event.addString("KeyEcho", keyEcho);
                MetricsRecorder.submitEvent(event, null);
                break;
            }
            case "pref_punctuation_level": {
                final String punctuationLevel = String.valueOf(
                        preference.getInt("pref_punctuation_level", 1) * 1.0f);
                final MetricGroup event = MetricsRecorder.createEvent("3v3l/2/02330400", "yh7eidcy");
                event.addString("PunctuationLevel", punctuationLevel);
                MetricsRecorder.submitEvent(event, null);
                break;
            }
            case "pref_soundback_volume": {
                final int defaultValue = ReadingSpeedDefaults.soundVolumeDefault;
                final String SoundsVolume = String.valueOf(
                        preference.getInt("pref_soundback_volume", defaultValue) * 1.0f / 100);
                final MetricGroup event = MetricsRecorder.createEvent("3v3l/2/02330400", "yh7eidcy");
                event.addString("SoundsVolume", SoundsVolume);
                MetricsRecorder.submitEvent(event, null);
                break;
            }
            case "pref_speech_volume": {
                final int default_volume = ReadingSpeedDefaults.speechVolumeDefault;
                final String SpeechVolume = String.valueOf(
                        preference.getInt("pref_speech_volume", default_volume) * 1.0f / 100);
                final MetricGroup event = MetricsRecorder.createEvent("3v3l/2/02330400", "yh7eidcy");
                event.addString("SpeechVolume", SpeechVolume);
                MetricsRecorder.submitEvent(event, null);
                break;
            }
            case "pref_reading_speed": {
                final int reading_speed = preference.getInt("pref_reading_speed", 100);
                final float readingSpeedLevel;
                // Only the exact values listed map to a level; any other value, such as 120,
                // reports -1.0. The default of 100 gives "1.0", and a stored 290 gives "2.0".
                switch (reading_speed) {
                    case 6000:
                        readingSpeedLevel = 4f;
                        break;
                    case 791:
                        readingSpeedLevel = 3f;
                        break;
                    case 468:
                        readingSpeedLevel = 2.5f;
                        break;
                    case 290:
                        readingSpeedLevel = 2f;
                        break;
                    case 228:
                        readingSpeedLevel = 1.75f;
                        break;
                    case 178:
                        readingSpeedLevel = 1.5f;
                        break;
                    case 136:
                        readingSpeedLevel = 1.25f;
                        break;
                    case 100:
                        readingSpeedLevel = 1f;
                        break;
                    case 75:
                        readingSpeedLevel = 0.8f;
                        break;
                    case 61:
                        readingSpeedLevel = 0.66f;
                        break;
                    default:
                        readingSpeedLevel = -1f;
                        break;
                }

                final String readingSpeed = String.valueOf(readingSpeedLevel);
                final MetricGroup event = MetricsRecorder.createEvent("3v3l/2/02330400", "yh7eidcy");
                event.addString("ReadingSpeed", readingSpeed);
                MetricsRecorder.submitEvent(event, null);
                break;
            }

            case "pref_toggle_full_mute": {
                // Sent as "1.0" when full mute is on and "0.0" when it is off; the default is off.
                final String FullMute = String.valueOf((
                        preference.getBoolean("pref_toggle_full_mute", false))
                        ? 1.0f : 0.0f);
                final MetricGroup event = MetricsRecorder.createEvent("3v3l/2/02330400", "yh7eidcy");
                event.addString("FullMute", FullMute);
                MetricsRecorder.submitEvent(event, null);
                break;
            }
            case "pref_toggle_braille_focus_indicator": {
                // Here the stored state chooses the metric name instead of the value:
                // BrailleFocusIndicatorOn or BrailleFocusIndicatorOff, each recorded with a count
                // of 1. The default is on.
                final String isBrailleFocusOn = ((preference.getBoolean(
                        "pref_toggle_braille_focus_indicator",
                        true)) ? 1.0f : 0.0f) != 0f ? "BrailleFocusIndicatorOn" : "BrailleFocusIndicatorOff";
                final Long value = 1L;
                final MetricGroup event = MetricsRecorder.createEvent("75vp/2/02330400", "yh7eidcy");
                event.addLong(isBrailleFocusOn, value);
                MetricsRecorder.submitEvent(event, null);
                break;
            }
            case "currentBrailleTable": {
                // The table name is sent as stored; when none is stored, the default string
                // resource default_braille_table is sent.
                final String brailleNativeLang = preference.getStringOrDefault(
                        "currentBrailleTable",
                        context.getString(R.string.default_braille_table));
                final MetricGroup event = MetricsRecorder.createEvent("75vp/2/02330400", "yh7eidcy");
                event.addString("BrailleTranslationTable", brailleNativeLang);
                MetricsRecorder.submitEvent(event, null);
                break;
            }
            // Any other key produces no event.
            default:
                break;
        }
    }
}
