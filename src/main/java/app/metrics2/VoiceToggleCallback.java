/*
 * Retry callback for a VoiceView toggle submission: when told that nothing was scheduled (false),
 * it initializes MetricsManager with the stored context and records the toggle again.
 */
package app.metrics2;

import android.content.Context;

import app.metrics.MetricsManager;

public final class VoiceToggleCallback implements MetricsRecorder.RecordCallback {

    public final Context context;
    public final boolean optInSelected;

    public VoiceToggleCallback(Context ctx, boolean optIn) {
        context = ctx;
        optInSelected = optIn;
    }

    @Override
    public void onComplete(boolean metricsManagerNull) {
        // The retry passes a null callback, so a second failure can't start another retry.
        if (!metricsManagerNull) {
            MetricsManager.initialize(context);
            VoiceViewMetrics.recordVoiceViewToggle(optInSelected, null);
        }
    }
}
