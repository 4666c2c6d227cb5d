// Stand-in for the device maker's platform keyguard service (amazon.app.AmazonKeyguardManager),
// which is absent on stock Android. It answers from the platform KeyguardManager.
package amazon.app;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

public class AmazonKeyguardManager {

    public interface IAmazonKeyguardConnection {
        void onConnected();

        void onDisconnected();
    }

    public interface IKeyguardEventObserver {
        void onEventUpdate(int eventType, long timeStamp, Bundle params);
    }

    private final KeyguardManager keyguardManager;
    private IAmazonKeyguardConnection connection;
    private IKeyguardEventObserver observer;

    public AmazonKeyguardManager(Context context) {
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public void bind(IAmazonKeyguardConnection connection) {
        this.connection = connection;
        connection.onConnected();
    }

    public void unbind() {
        if (connection != null) {
            connection.onDisconnected();
            connection = null;
        }
    }

    public void requestEventUpdates(IKeyguardEventObserver observer) {
        this.observer = observer;
        if (isKeyguardLocked()) {
            observer.onEventUpdate(2, SystemClock.uptimeMillis(), new Bundle());
        }
    }

    public void stopEventUpdates() {
        observer = null;
    }

    public boolean isKeyguardLocked() {
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /** Sends onSuccess when the keyguard is already gone, else onCancel: stock Android gives a service no dismissal. */
    public void dismiss(PendingIntent onSuccess, PendingIntent onCancel) {
        try {
            (isKeyguardLocked() ? onCancel : onSuccess).send();
        } catch (PendingIntent.CanceledException e) {
            // the caller's intent was cancelled: nothing to tell
        }
    }
}
