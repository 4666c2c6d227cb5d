package app.metrics2;

import androidx.annotation.NonNull;

import app.dialogs.SystemUtils;
import app.metrics.MetricGroup;

public final class SystemMetrics extends MetricsRecorder {
    /**
     * Adds and sets CustomData field {@code eventName}, field {@code eventValue}, and string
     * OS to @{code FireOS}.
     *
     * @param eventName  name of event
     * @param eventValue Long value assigned to the event
     */
    public static void recordEventValue(@NonNull String eventName, Long eventValue) {
        MetricGroup metrics = createEvent("wug1/2/02330400", "ivib73ax");
        metrics.addLong(eventName, eventValue);
        metrics.addString("OS", "FireOS");
        submitEvent(metrics, null);
    }

    /**
     * Adds and sets CustomData field {@code eventName} to 1.
     *
     * @param eventName name of event
     */
    public static void recordEvent(@NonNull String eventName) {
        MetricGroup metrics = createEvent("ztf9/2/02330400", "yh7eidcy");
        metrics.addLong(eventName, 1L);
        submitEvent(metrics, null);
    }

    /**
     * Adds and sets a single CustomData field {@code eventName} to 1.
     *
     * @param eventName name of event
     */
    public static void recordSimpleEvent(@NonNull String eventName) {
        // Same body as recordEvent but a different schema id, so the two are recorded under
        // different schemas.
        MetricGroup metrics = createEvent("0rmb/2/02330400", "yh7eidcy");
        metrics.addLong(eventName, 1L);
        submitEvent(metrics, null);
    }

    /**
     * Records whether Ivona voices are already installed or need to be downloaded.
     *
     * @param offlineVoicesAvailable true if offline voices are already installed
     */
    public static void recordIvonaStatus(boolean offlineVoicesAvailable) {
        MetricGroup metrics = createEvent("idca/2/05330400", "yh7eidcy");
        String eventName = offlineVoicesAvailable ? "IvonaAlreadyInstalled" : "IvonaNeedsDownload";
        metrics.addLong(eventName, 1L);
        // addDeviceFlavor also submits the group, so it must be the last step and no submitEvent
        // follows.
        addDeviceFlavor(metrics);
    }

    public static void recordPreferenceClick(String preferenceKey) {
        MetricGroup metrics = createEvent("fz7j/2/02330400", "yh7eidcy");
        // Always 1 per click; which preference was clicked travels in PreferenceKey.
        metrics.addLong("ClickCount", 1L);
        metrics.addString("PreferenceKey", preferenceKey);
        submitEvent(metrics, null);
    }

    /**
     * Tags the group and then submits it; callers must add every field first and must not submit
     * it again.
     */
    public static void addDeviceFlavor(MetricGroup metrics) {
        metrics.addString("DeviceFlavor", SystemUtils.isFireTV() ? "FireTV" : SystemUtils.isKnightDevice() ? "MM" : SystemUtils.isFireTablet() ? "Tablet" : "Unknown");
        submitEvent(metrics, null);

    }
}
