/*
 * Passes both utterance end callbacks, finished and stopped, to LoganCore, which clears the mute
 * state in both cases.
 */
package app.accessibility3;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import com.amazon.logan.speech.Utterance;

public final class SpeechCallbackForwarder implements Utterance.Listener {

    @NonNull
    public final LoganCore presenter;

    public SpeechCallbackForwarder(@NonNull LoganCore presenter) {
        this.presenter = presenter;
    }

    /**
     * Finishing and stopping are handled the same way here.
     */
    @Override
    @AnyThread
    public void onFinished() {
        presenter.updateMuteState(false);
    }

    @Override
    @AnyThread
    public void onStopped() {
        presenter.updateMuteState(false);
    }
}
