package com.amazon.logan.speech;

/**
 * Same as QuickMenuResetCallback: the usage hint is queued two seconds after the utterance starts.
 */
public final class QuickMenuDelayCallback implements Utterance.Listener {
    public final QuickMenuController controller;

    public QuickMenuDelayCallback(QuickMenuController controller) {
        this.controller = controller;
    }

    // schedules the quick menu usage hint
    @Override public final void onStart() {
        controller.handler.sendEmptyMessageDelayed(0, QuickMenuController.MESSAGE_DELAY_MS);
    }
}
