/*
 * Forwards connection events from the keyguard manager into LoganCore's keyguard fields. On
 * connect it marks the binding, reads the current lock state and subscribes the core's callback.
 * On disconnect it clears the binding and stops updates.
 */
package app.accessibility3;

import amazon.app.AmazonKeyguardManager;


public final class KeyguardConnectionForwarder implements AmazonKeyguardManager.IAmazonKeyguardConnection {

    public final LoganCore presenter;

    public KeyguardConnectionForwarder(LoganCore presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onConnected() {
        LoganCore presenter = this.presenter;
        presenter.keyguardBound = true;

        // Seed keyguardLocked from the current lock state before subscribing, so later events build
        // on a known value.
        presenter.keyguardLocked = presenter.keyguardManager.isKeyguardLocked();
        presenter.keyguardManager.requestEventUpdates(presenter.keyguardCallback);
    }

    /**
     * Clears the bound flag before stopping updates, but leaves keyguardLocked at its last value.
     */
    @Override
    public void onDisconnected() {
        LoganCore presenter = this.presenter;
        presenter.keyguardBound = false;
        presenter.keyguardManager.stopEventUpdates();
    }
}
