package app.dialogs;

import android.content.Context;

import com.amazon.logan.speech.Utterance;
import com.amazon.logan.utils.AccessibilityToggleService;

/**
 * A speech listener that disables Logan when speech starts or is done.
 */
public final class SpeechCallbacks implements Utterance.Listener {
    public final AccessibilityToggleService service;
    public final Context context;

    public SpeechCallbacks(
            final AccessibilityToggleService service, final Context context) {
        this.service = service;
        this.context = context;
    }

    @Override
    public void onFinished() {
        // Drops pending handler messages with what 1 before disabling. onFinished and onStopped do
        // the same, so whichever fires first disables.
        service.handler.removeMessages(1);
        service.disableLogan(context);
    }

    @Override
    public void onStopped() {
        service.handler.removeMessages(1);
        service.disableLogan(context);
    }
}
