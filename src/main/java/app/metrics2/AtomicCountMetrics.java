package app.metrics2;

import androidx.annotation.NonNull;

import app.metrics.MetricGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class AtomicCountMetrics extends MetricsRecorder {
    /**
     * Records count data when appended to MetricGroup as a custom data within the MetricEvent schema
     * ID@{code ejb7/2/04330460 }
     *
     * @param metricsData A HashMap of counts where the key is the name of the extra field and the
     *                    AtomicInteger value represents the count.
     */
    public static void recordCounts(@NonNull HashMap metricsData) {
        MetricGroup metrics = createEvent("ejb7/2/04330460", "yh7eidcy");

        // Keys must be String and values AtomicInteger. Counts are read once here and not reset;
        // an empty map submits only the createEvent fields.
        for (Map.Entry<String, AtomicInteger> field : ((Map<String, AtomicInteger>) metricsData).entrySet()) {
            metrics.addLong(field.getKey(), field.getValue().longValue());
        }
        submitEvent(metrics, null);
    }
}
