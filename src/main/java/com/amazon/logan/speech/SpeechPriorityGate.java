package com.amazon.logan.speech;

import android.os.Handler;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import braille.ActionRunnable;

import java.util.EnumSet;

/**
 * Controls which utterance {@linkplain Utterance.Source sources} should be spoken, based on the
 * source that currently has priority.
 */
public final class SpeechPriorityGate {
    /**
     * When set, a further request from the current source pushes the timeout back.
     */
    @GuardedBy("this")
    public boolean pending;
    /**
     * Default means no source holds priority, which lets every source through.
     */
    public Utterance.Source currentPriority = Utterance.Source.Default;
    public final EnumSet<Utterance.Source> allowedPriorities =
            EnumSet.of(Utterance.Source.Notification, Utterance.Source.UserInteraction);
    @NonNull
    public final ActionRunnable timeoutTask = new ActionRunnable(9, this);
    public long timeoutMillis = 0L;
    @NonNull
    public final Handler handler;

    public SpeechPriorityGate(@NonNull Handler handler) {
        this.handler = handler;
    }


    /**
     * @param source a {@linkplain Utterance.Source source} which may or may not be active
     * @return {@code true} if utterances belonging to the given {@code source} should be spoken
     */
    public final boolean isAllowed(Utterance.Source source) {
        // The source that holds priority is always allowed. While pending is set, each request
        // also restarts the timeout at timeoutMillis.
        if (currentPriority == source) {
            synchronized (this) {
                if (pending) {
                    // Restart the timeout for the current source.
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, timeoutMillis);
                    pending = true;
                }
            }
            return true;
        } else if (currentPriority == Utterance.Source.Default || allowedPriorities.contains(source)) {
            return true;
        }
        return false;
    }
}
