/*
 * Plays a repeating progress reminder on its own background thread. Each MSG_EVENT records the
 * activity time and schedules a reminder after delayMs, which is one second. Each reminder calls
 * announcer.announce(26) and schedules the next one, until ten seconds have passed since the last
 * activity. MSG_STOP cancels queued reminders and events.
 */
package app.dialogs;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import app.accessibility3.SoundAlertPlayer;

import java.util.concurrent.TimeUnit;

public final class ProgressTimer {
    public static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(1);

    @NonNull public final ProgressHandler handler;

    public ProgressTimer(final SoundAlertPlayer announcer) {
        final HandlerThread handlerThread = new HandlerThread("InProgressBackground");
        // getLooper returns null unless the thread has started, so start must come first.
        handlerThread.start();
        handler = new ProgressHandler(handlerThread.getLooper(), TIMEOUT_MS, announcer);
    }

    public static final class ProgressHandler extends Handler {
        private static final int MSG_EVENT = 1;
        private static final int MSG_STOP = 2;
        private static final int MSG_REMIND = 3;
        // Reminders stop once this much time has passed since the last activity.
        public static final long REMINDER_DELAY_MS = TimeUnit.SECONDS.toMillis(10);

        public final long delayMs;
        public final SoundAlertPlayer announcer;

        public long lastActivityTime;

        public ProgressHandler(@NonNull final Looper looper, final long delayMs,
                        final SoundAlertPlayer announcer) {
            super(looper);
            this.delayMs = delayMs;
            this.announcer = announcer;
        }

        @Override
        public final void handleMessage(@NonNull final Message msg) {
            switch (msg.what) {
                case MSG_EVENT:
                    lastActivityTime = System.currentTimeMillis();
                    // Removing the queued reminder before posting a new one keeps at most one
                    // reminder pending, so a burst of events restarts the one-second wait instead
                    // of stacking reminders.
                    removeMessages(MSG_REMIND);
                    sendMessageDelayed(obtainMessage(MSG_REMIND), delayMs);
                    break;

                case MSG_STOP:
                    // Clears queued reminders and events.
                    removeMessages(MSG_REMIND);
                    removeMessages(MSG_EVENT);
                    break;

                case MSG_REMIND:
                    // Example: with activity at 0 s, reminders fire near 1 s, 2 s and so on up to
                    // 9 s. At 10 s the check fails, so no new reminder is scheduled and the chain
                    // ends until the next event.
                    if (System.currentTimeMillis() - lastActivityTime < REMINDER_DELAY_MS) {
                        announcer.announce(26);
                        sendMessageDelayed(obtainMessage(MSG_REMIND), delayMs);
                    }
                    break;
            }
        }

    }
}
