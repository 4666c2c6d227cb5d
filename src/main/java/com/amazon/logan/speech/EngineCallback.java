package com.amazon.logan.speech;

/**
 * Callback interface for receiving events from a speech engine.
 */
public interface EngineCallback {
    /**
     * Every callback defaults to a no-op, so implementers override only the events they need.
     */
    default void utteranceStarted(int utteranceID) {
    }

    default void utteranceCompleted(int utteranceID) {
    }

    default void speechStopped() {
    }

    default void speechInterrupted() {
    }

    default void speechStarted() {
    }

    default void onMark(int markIndex, int start, int end) {
    }
}
