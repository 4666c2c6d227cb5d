/*
 * Receives the TextToSpeech init status and forwards it with its engine to
 * AndroidSpeechEngine.handleInit.
 */
package app.speech;

import android.speech.tts.TextToSpeech;

/**
 * Listener class for callback when speech engine is instantiated.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {

    public final int mode;
    public final AndroidSpeechEngine engine;

    public TtsInitListener(AndroidSpeechEngine engine, int mode) {
        this.mode = mode;
        this.engine = engine;
    }

    @Override
    public final void onInit(int status) {
        // Either mode makes the same handleInit call.
        switch(this.mode) {
            case 0: {
                AndroidSpeechEngine.handleInit(this.engine, status);
                break;
            }
            default: {
                AndroidSpeechEngine.handleInit(this.engine, status);
            }
        }
    }
}
