package com.amazon.logan.speech;

/**
 * Attached to a spoken quick-menu value, so the usage hint follows two seconds after it has
 * been spoken.
 */
public final class QuickMenuResetCallback implements Utterance.Listener {
    public final QuickMenuController controller;

    public QuickMenuResetCallback(QuickMenuController controller) {
        this.controller = controller;
    }

    // schedules the quick menu usage hint
    @Override
    public final void onFinished() {
        this.controller.handler.sendEmptyMessageDelayed(0, QuickMenuController.MESSAGE_DELAY_MS);
    }
}
