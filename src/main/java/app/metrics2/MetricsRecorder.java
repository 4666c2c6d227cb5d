/*
 * Base for the static metric helpers. createEvent builds a MetricGroup for a schema with standard
 * device fields, and submitEvent hands it to MetricsManager and reports the outcome to an optional
 * callback. Subclasses call them in that order.
 */
package app.metrics2;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.metrics.MetricGroup;
import app.metrics.MetricsManager;

import com.amazon.minerva.client.api.Predefined;

import java.util.Collections;

public abstract class MetricsRecorder {
    /**
     * needsRetry is false when no MetricsManager instance existed and nothing was scheduled, and
     * true once the group was handed off.
     */
    public interface RecordCallback {
        void onComplete(boolean needsRetry);
    }

    @NonNull
    public static MetricGroup createEvent(String schemaId, String testRef) {
        // MetricGroup takes testRef first and schemaId second, the reverse of this method's
        // parameter order.
        MetricGroup metrics = new MetricGroup(testRef, schemaId);
        try {
            // Predefined fields are added only if the client class can be loaded; otherwise the
            // exception is swallowed and the group holds only the fields its caller adds.
            Class.forName("com.amazon.minerva.client.api.Predefined");
            metrics.addPredefined(Predefined.BUILD_TYPE);
            metrics.addPredefined(Predefined.DEVICE_LANGUAGE);
            metrics.addPredefined(Predefined.SOFTWARE_VERSION);
            metrics.addPredefined(Predefined.PLATFORM);
            metrics.addPredefined(Predefined.MODEL);
            metrics.addPredefined(Predefined.HARDWARE);
            metrics.addPredefined(Predefined.DEVICE_TYPE);
            metrics.addPredefined(Predefined.TIME_ZONE);
            metrics.addPredefined(Predefined.MARKETPLACE_ID);
            metrics.addPredefined(Predefined.COUNTRY_OF_RESIDENCE);
            metrics.addPredefined(Predefined.OTA_GROUP_NAME);
            metrics.addPredefined(Predefined.CUSTOMER_ID);
        } catch (ClassNotFoundException e) {
            e.toString();
        }

        return metrics;
    }

    /**
     * Pushes {@code metrics} to {@code A11yMetrics}
     */
    public static void submitEvent(@NonNull MetricGroup metrics, @Nullable RecordCallback callback) {
        MetricsManager metricsHelper = MetricsManager.getInstance();
        if (metricsHelper == null) {
            Log.w("MinervaMetrics", "A11yMetrics is null. ScheduleMetricRecording could not " +
                    "record for event with custom data "
                    + Collections.unmodifiableList(metrics.customData) + " suggest calling init");
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }
        metricsHelper.scheduleMetricRecording(metrics);
        if (callback != null) {
            callback.onComplete(true);
        }
    }
}
