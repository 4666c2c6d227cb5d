package app.metrics2;

import androidx.annotation.NonNull;

import app.metrics.MetricGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class KeyCountMetrics extends MetricsRecorder {
    /**
     * Records count data when appended to MetricGroup as a custom data within the MetricEvent schema
     * ID@{code j32h/2/0a330470 }
     *
     * @param metricsData A HashMap of counts where the key is the name of the extra field and the
     *                    AtomicInteger value represents the count.
     */
    public static void recordCountsByKey(@NonNull HashMap metricsData) {
        MetricGroup metrics = createEvent("j32h/2/0a330470", "yh7eidcy");

        // Each String key becomes a long field holding its AtomicInteger's current count, e.g.
        // {"Tab": 4} gives Tab=4; counters are left unchanged.
        for (Map.Entry<String, AtomicInteger> field : ((Map<String, AtomicInteger>) metricsData).entrySet()) {
            metrics.addLong(field.getKey(), field.getValue().longValue());
        }

        submitEvent(metrics, null);
    }
}
