package app.metrics2;

import androidx.annotation.Nullable;

import app.dialogs.SystemUtils;
import app.metrics.CustomData;
import app.metrics.MetricGroup;

import com.amazon.minerva.client.api.Predefined;

public final class UsageTimeMetrics extends MetricsRecorder {

    /**
     * Adds the device id and values to the AppInUse, AtInUse and DeviceFlavor strings.
     * Adds value to CustomData field UsageTimeInHours.
     *
     * @param appName     value recorded as AppInUse
     * @param className   value recorded as AtInUse
     * @param timeInHours usage time in hours (ex 0.5.  Represents 30 minutes)
     */
    public static void recordUsageTime(String appName,
                                       String className,
                                       double timeInHours,
                                       @Nullable RecordCallback callback) {
        MetricGroup metrics = createEvent("wrnp/2/02330410", "yh7eidcy");

        // Adds the device id on top of the fields createEvent supplies.
        metrics.addPredefined(Predefined.DEVICE_ID);
        metrics.addString("AppInUse", appName);
        metrics.addString("AtInUse", className);
        synchronized (metrics) {
            // Hours go in as a double CustomData, e.g. 90 minutes as 1.5; the add holds the
            // group's monitor like other direct customData writers.
            metrics.customData.add(new CustomData(timeInHours, "UsageTimeInHours"));
        }
        // Checked in order and the first match wins; matching none gives "Unknown".
        metrics.addString("DeviceFlavor", SystemUtils.isFireTV() ? "FireTV" : SystemUtils.isKnightDevice() ? "MM" : SystemUtils.isFireTablet() ? "Tablet" : "Unknown");

        if (callback == null) {
            submitEvent(metrics, null);
        } else {
            submitEvent(metrics, callback);
        }
    }
}
