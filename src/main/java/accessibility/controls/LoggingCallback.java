/*
 * Handles the completion of a metrics recording attempt. Only when the attempt reports failure
 * does it build and submit a fallback event carrying the device ID and the selected shortcut. Both
 * stored values are untyped and are cast on use, so they must hold a Context and a String.
 */
package accessibility.controls;

import android.content.Context;

import app.metrics.MetricGroup;
import app.metrics.MetricsManager;
import app.metrics2.MetricsRecorder;
import com.amazon.minerva.client.api.Predefined;

public final class LoggingCallback implements MetricsRecorder.RecordCallback {
    public final Object context;
    public final Object selection;

    public LoggingCallback(Object context, Object selection) {
        this.context = context;
        this.selection = selection;
    }

    @Override
    public final void onComplete(boolean result) {
        Context context = (Context) this.context;
        String selection = (String) this.selection;
        if (!result) {
            // The metrics manager is initialized with the stored context before the fallback event
            // is created.
            MetricsManager.initialize(context);
            MetricGroup metric = MetricsRecorder.createEvent("lgh2/2/02330410", "yh7eidcy");
            metric.addPredefined(Predefined.DEVICE_ID);
            metric.addString("SelectedShortcut", selection);
            MetricsRecorder.submitEvent(metric, null);
        }
    }
}
