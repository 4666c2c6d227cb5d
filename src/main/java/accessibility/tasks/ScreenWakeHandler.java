/*
 * Holds a wake lock and a cached system screen-off timeout for a context. The handler releases the
 * lock on its one command, and the nested observer, built on this handler so its callbacks run on
 * the handler's thread, rereads the timeout into screenOffTimeout on each notification.
 */
package accessibility.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

public final class ScreenWakeHandler extends Handler {

    private static final int CMD_RELEASE_WAKELOCK = 0;

    public PowerManager.WakeLock wakeLock;
    @NonNull
    public final ScreenTimeoutObserver screenObserver;
    public final Context context;
    public ContentResolver settingsResolver;

    public int screenOffTimeout;

    public ScreenWakeHandler(Context context) {
        this.context = context;
        screenObserver = new ScreenTimeoutObserver(this);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        switch(msg.what) {
            case CMD_RELEASE_WAKELOCK:
                // A null or unheld lock is skipped, because releasing a lock that is not held
                // throws.
                if (wakeLock != null && wakeLock.isHeld())
                    wakeLock.release();
            break;
        }
    }

    public static final class ScreenTimeoutObserver extends ContentObserver {

        public final ScreenWakeHandler owner;

        public ScreenTimeoutObserver(ScreenWakeHandler owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void onChange(boolean selfChange) {
            // settingsResolver must be set before the first notification arrives; a missing
            // setting reads as 0.
            owner.screenOffTimeout = Settings.System.getInt(owner.settingsResolver, Settings.System.SCREEN_OFF_TIMEOUT, 0);
        }
    }
}
