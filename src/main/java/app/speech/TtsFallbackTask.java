package app.speech;

import android.util.Log;

import app.metrics.MetricGroup;
import app.metrics2.MetricsRecorder;
import app.metrics2.SystemMetrics;

/**
 * Task run for the speech engine: mode 0 falls back to Pico, any other mode resets the engine.
 */
public final class TtsFallbackTask implements Runnable {
    public final int mode;
    public final AndroidSpeechEngine engine;

    public TtsFallbackTask(AndroidSpeechEngine engine, int mode) {
        this.mode = mode;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            // Fall back to pico
            case 0: {
                if (AndroidSpeechEngine.debugLogging) {
                    Log.w("LoganAndroidEngine", "Falling back to Pico because Ivona get best voice took too long.");
                }
                engine.setEngine("com.svox.pico");
                // Record metric for Pico fallback
                MetricGroup p = MetricsRecorder.createEvent("idca/2/05330400", "yh7eidcy");
                p.addLong("FellBackToPico", 1L);
                SystemMetrics.addDeviceFlavor(p);
                engine.usingPico = true;
                break;
            }
            default: {
                engine.reset();
            }
        }
    }
}
