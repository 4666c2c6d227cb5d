package com.amazon.logan.speech;

/**
 * Same as QuickMenuResetCallback: the usage hint is queued two seconds after the utterance has
 * been spoken.
 */
public final class QuickMenuDelayCallback implements Utterance.Listener {
    public final QuickMenuController controller;

    public QuickMenuDelayCallback(QuickMenuController controller) {
        this.controller = controller;
    }

    // schedules the quick menu usage hint
    @Override public final void onFinished() {
        controller.handler.sendEmptyMessageDelayed(0, QuickMenuController.MESSAGE_DELAY_MS);
    }
}
