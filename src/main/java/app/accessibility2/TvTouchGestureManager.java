/*
 * Turns touch gestures on a TV into remote-control key presses sent through the accessibility
 * service, and records a metric event for each handled gesture. handleGesture maps each gesture
 * code to a key press or an environment action, and gesture codes that share a case are handled
 * alike. Unknown codes are logged and counted under one fixed event name. performDoubleTap sends
 * the center key the same way.
 */
package app.accessibility2;

import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.speech.SpeechManager;

import app.dialogs.BuildUtils;

import app.metrics2.SystemMetrics;

public final class TvTouchGestureManager {

    private static final boolean DEBUG = BuildUtils.isDevBuild;

    @NonNull
    public final LoganAccessibilityService service;

    @NonNull
    public final SpeechManager speechManager;

    public TvTouchGestureManager(@NonNull LoganAccessibilityService service, @NonNull SpeechManager speechManager) {
        this.service = service;
        this.speechManager = speechManager;
    }

    public final void performDoubleTap() {
        // A double tap acts like pressing the center key, which selects the focused item.
        service.performGlobalActionCompat(KeyEvent.KEYCODE_DPAD_CENTER, 20);
        SystemMetrics.recordSimpleEvent("double_tap");
    }

    @WorkerThread
    public final void handleGesture(int gesture, @NonNull NavigationEventHandler environment) {
        // Most gestures are replayed as key presses through the service.
        final String event;
        // Each case sets the metric name it will record; only the default case returns before
        // recording.
        switch (gesture) {
            case 1:
                event = "swipe_up";
                service.performGlobalActionCompat(KeyEvent.KEYCODE_DPAD_UP, 16);
                break;
            case 2:
                event = "swipe_down";
                service.performGlobalActionCompat(KeyEvent.KEYCODE_DPAD_DOWN, 17);
                break;
            case 3:
                event = "swipe_left";
                service.performGlobalActionCompat(KeyEvent.KEYCODE_DPAD_LEFT, 18);
                break;
            case 4:
                event = "swipe_right";
                service.performGlobalActionCompat(KeyEvent.KEYCODE_DPAD_RIGHT, 19);
                break;

            case 7:
            case 8:
                event = "auto_read";
                // Both codes start continuous reading, passing true to startContinuousReading.
                environment.startContinuousReading(true);
                break;

            case 101:
                event = "single_tap";
                // A single tap stops the environment's speech and clears mute, and sends no key.
                environment.speechManager.stop();
                environment.environment.updateMuteState(false);
                break;

            case 10:
            case 14:
                event = "remote_menu";
                String contentDescription = service.getString(R.string.menu);
                // The menu label is queued and spoken before the menu key is sent, so the press is
                // announced.
                speechManager.addText(contentDescription);
                speechManager.speak();
                service.performGlobalActionCompat(KeyEvent.KEYCODE_MENU, 21);
                break;

            case 12:
            case 13:
                event = "remote_home";
                service.performGlobalActionCompat(KeyEvent.KEYCODE_HOME, 2);
                break;

            case 104:
                event = "triple_tap";
                service.performGlobalActionCompat(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 22);
                break;

            case 11:
            case 15:
                event = "remote_back";
                service.performGlobalActionCompat(KeyEvent.KEYCODE_BACK, 1);
                break;

            default:
                // Unknown codes are logged and recorded with recordEvent, then return early so no
                // simple event is recorded for them.
                Log.w("TVTouchGestureManager", "Unknown gesture in onGesture: " + gesture);
                SystemMetrics.recordEvent("unknown_gesture");
                return;
        }

        // Reached only for recognised gestures, each recording the name its case set.
        SystemMetrics.recordSimpleEvent(event);
    }


}
