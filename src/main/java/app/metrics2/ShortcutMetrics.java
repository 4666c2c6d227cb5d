package app.metrics2;

import androidx.annotation.NonNull;

import app.metrics.MetricGroup;

import com.amazon.minerva.client.api.Predefined;

public final class ShortcutMetrics extends MetricsRecorder {

    /**
     * Adds customData field named @{code name}, device id and
     * shortcut usage.
     *
     * @param name  name of the CustomData field
     * @param usage value recorded for {@code name} and ShortcutUsed
     */
    public static void recordShortcut(@NonNull String name, Long usage) {
        MetricGroup metrics = createEvent("lgh2/2/02330410", "yh7eidcy");
        metrics.addPredefined(Predefined.DEVICE_ID);
        // The same value goes under both name and ShortcutUsed, e.g. name "Home", usage 2 gives
        // Home=2 and ShortcutUsed=2.
        metrics.addLong(name, usage);
        metrics.addLong("ShortcutUsed", usage);
        submitEvent(metrics, null);
    }
}
