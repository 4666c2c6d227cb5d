package app.accessibility3;

import amazon.app.AmazonKeyguardManager;

import android.os.Bundle;

public final class KeyguardEventForwarder implements AmazonKeyguardManager.IKeyguardEventObserver {

    public final LoganCore presenter;

    public KeyguardEventForwarder(LoganCore presenter) {
        this.presenter = presenter;}

    @Override
    public void onEventUpdate(int eventType, long timeStamp, Bundle params) {
        LoganCore presenter = this.presenter;
        // Only event type 2 is acted on. It sets keyguardLocked, which nothing here clears.
        if (eventType == 2) {
            presenter.keyguardLocked = true;
        }
    }
}
