package app.metrics2;

import android.content.Context;

import app.metrics.MetricsManager;

public final class MetricsEvent implements MetricsRecorder.RecordCallback {

    public final Context context;
    public final String appName;
    public final String setting;
    public final double hours;

    public MetricsEvent(Context ctx, String app, String setting, double hours) {
        context = ctx;
        appName = app;
        this.setting = setting;
        this.hours = hours;
    }

    @Override
    public void onComplete(boolean metricsManagerNull) {
        // submitEvent passes false when no manager existed; then one is initialized and the usage
        // re-sent without a callback, so no loop.
        if (!metricsManagerNull) {
            MetricsManager.initialize(context);
            UsageTimeMetrics.recordUsageTime(appName, setting, hours, null);
        }
    }
}
