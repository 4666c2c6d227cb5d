/*
 * Records one VoiceView toggle event as a count of 1 under VoiceViewToggleOn or
 * VoiceViewToggleOff, and passes any VoiceToggleCallback through to submitEvent.
 */
package app.metrics2;

import androidx.annotation.Nullable;

import app.metrics.MetricGroup;

public final class VoiceViewMetrics extends MetricsRecorder {

    /**
     * Adds field for VoiceViewToggle to CustomData.
     * @param optInSelected State of voiceview selection
     */
    public static void recordVoiceViewToggle(boolean optInSelected, @Nullable VoiceToggleCallback callback) {
        MetricGroup metrics = createEvent("lwkq/2/02330400", "yh7eidcy");

        String eventName = optInSelected ? "VoiceViewToggleOn" : "VoiceViewToggleOff";
        metrics.addLong(eventName, 1L);

        if (callback == null) {
            submitEvent(metrics, null);
        } else {
            submitEvent(metrics, callback);
        }
    }
}
