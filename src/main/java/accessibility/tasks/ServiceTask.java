/*
 * Runs one of ten unrelated service tasks, chosen by code, casting arg1 and arg2 to the types that
 * task expects. The tasks include tapping the center of a control, routing an accessibility event
 * into the event processor's queues, connecting a bonded braille display, and running a runnable
 * then waking executor waiters. Others refresh one banner setting, tear down preference observers
 * behind a latch, and launch the locale confirmation screen. The constructor only stores its
 * arguments and all work happens in run. Any code outside 0–8 falls through to applying desired
 * techs.
 */
package accessibility.tasks;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import accessibility.controls.AccessibilityControl;

import app.accessibility2.NavigationEventHandler;
import app.accessibility3.BackgroundExecutor;
import app.accessibility3.EventProcessor;
import app.accessibility3.LoganCore;
import app.accessibility4.OverlayWindow;
import app.accessibility4.TextOverlayBanner;
import app.accessibility6.DatabaseChangeForwarder;
import app.bluetooth.BluetoothDevices;
import app.dialogs.Deadline;
import app.dialogs.MagnificationHelper;

import braille.ActionRunnable;

import com.amazon.logan.InputService;
import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.braille.BrailleManager;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.provider.ProfileDatabaseHelper;
import com.amazon.logan.utils.AccessibilityToggleService;
import com.amazon.logan.utils.ConfirmLocaleChangeActivity;

import profile.ProfileHelper;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class ServiceTask implements Runnable {
    /**
     * Task inputs whose types depend on code; a mismatch throws ClassCastException in run. Code 0
     * reads only arg2 (the control), while every other case reads both.
     */
    public final Object arg1;
    public final Object arg2;
    // Selects which of the tasks in run() is performed.
    public final int code;

    public ServiceTask(Object arg1, Object arg2, int code) {
        this.code = code;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    // Runs the wrapped runnable and wakes up everyone waiting on the executor, even on failure.
    private final void runAndNotify() {
        BackgroundExecutor backgroundExecutor = (BackgroundExecutor) this.arg1;
        Runnable runnable = (Runnable) this.arg2;
        boolean executorDebug = BackgroundExecutor.debug;
        try {
            runnable.run();
        } finally {
            // notifyAll requires holding the self monitor. If the runnable throws, waiters are
            // still woken and the exception then propagates to run's caller.
            synchronized (backgroundExecutor.self) {
                backgroundExecutor.self.notifyAll();
            }
        }
    }

    @Override
    public final void run() {
        // Only case 1 uses this flag: nonzero means the processor's windowId is overwritten with
        // the event's window id.
        int updateWindowId = 1;
        switch (this.code) {
            case 0:
                // Simulates a tap at the center of the control.
                AccessibilityControl control = (AccessibilityControl) this.arg2;
                Rect bounds = new Rect();
                // Refreshing first makes the bounds reflect the control's current state rather
                // than an earlier snapshot. Example: bounds (100,200)-(300,260) give the point
                // (200,230) before the magnification adjustment.
                control.refresh();
                control.getBoundsInScreen(bounds);
                Point point = new Point(bounds.centerX(), bounds.centerY());
                // The point is adjusted in place by the magnification helper, so both injected
                // events use the adjusted coordinates.
                MagnificationHelper.adjustPointForMagnification(point, LoganAccessibilityService.instance);
                // Injecting a down and an up at the same point makes a single tap. Each event is
                // recycled once injected.
                MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, point.x, point.y, 0);
                InputService.injectMotionEvent(downEvent);
                downEvent.recycle();
                MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, point.x, point.y, 0);
                InputService.injectMotionEvent(upEvent);
                upEvent.recycle();
                return;
            case 1:
                LoganAccessibilityService loganAccessibilityService = (LoganAccessibilityService) this.arg1;
                AccessibilityEvent accessibilityEvent = (AccessibilityEvent) this.arg2;
                boolean debug = LoganAccessibilityService.debug;
                // A deadline is created only when debug is on and is checked after processing.
                Deadline deadline = debug ? new Deadline() : null;
                LoganCore loganCore = loganAccessibilityService.components;
                // With no components the event is dropped and logged only in debug. If components
                // exist but are not started, nothing is queued and flushEvents is skipped. Either
                // way the event is recycled at the end.
                if (loganCore != null) {
                    if (loganCore.started) {
                        EventProcessor eventProcessor = loganCore.eventProcessor;
                        int eventType = accessibilityEvent.getEventType();
                        // The hover and touch-interaction types go to windowEvents, and everything
                        // else is dispatched directly.
                        if (eventType != AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                            if (eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                                if (eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER
                                        || eventType == AccessibilityEvent.TYPE_VIEW_HOVER_EXIT
                                        || eventType == AccessibilityEvent.TYPE_TOUCH_INTERACTION_START
                                        || eventType == AccessibilityEvent.TYPE_TOUCH_INTERACTION_END) {
                                    synchronized (eventProcessor.windowEvents) {
                                        // Copies are queued because the original event is recycled
                                        // at the end of this case.
                                        eventProcessor.windowEvents.add(AccessibilityEvent.obtain(accessibilityEvent));
                                    }
                                } else if (eventType != AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                                    // Any type not routed to a queue, such as a text change, is
                                    // dispatched right away on this thread.
                                    eventProcessor.dispatch(accessibilityEvent);
                                } else {
                                    // TYPE_WINDOWS_CHANGED goes to the tail of pendingEvents, and
                                    // notifyPending is called after that lock is released.
                                    synchronized (eventProcessor.pendingEvents) {
                                        eventProcessor.pendingEvents.add(AccessibilityEvent.obtain(accessibilityEvent));
                                    }
                                    eventProcessor.notifyPending();
                                }
                            } else {
                                // For TYPE_WINDOW_STATE_CHANGED the flag ends as 0 only when the
                                // source sits in an inactive window, so such a window does not
                                // replace windowId. An active window resets focus tracking, and
                                // also resets processor state if the window differs. A missing
                                // source resets state and still updates windowId.
                                AccessibilityNodeInfo source = accessibilityEvent.getSource();
                                if (source != null) {
                                    AccessibilityWindowInfo window = source.getWindow();
                                    if (window == null || !window.isActive()) {
                                        updateWindowId = window != null ? 0 : 1;
                                    } else {
                                        eventProcessor.focusTracker.reset();
                                        if (!eventProcessor.isSameWindow(accessibilityEvent)) {
                                            eventProcessor.resetState();
                                        }
                                    }
                                    // The source node is recycled once inspected because nothing
                                    // keeps a reference to it.
                                    source.recycle();
                                } else {
                                    eventProcessor.resetState();
                                    updateWindowId = 1;
                                }
                                synchronized (eventProcessor) {
                                    if (updateWindowId != 0) {
                                        eventProcessor.windowId = accessibilityEvent.getWindowId();
                                    }
                                }
                                synchronized (eventProcessor.pendingEvents) {
                                    // Added at the head so this window change is handled before
                                    // events already waiting in the queue.
                                    eventProcessor.pendingEvents.addFirst(AccessibilityEvent.obtain(accessibilityEvent));
                                }
                            }
                        } else {
                            // For TYPE_VIEW_FOCUSED the processor keeps only the latest copy as
                            // pendingTextEvent, recycling the one it replaces. It resets state
                            // when that event is from another window or its window id differs from
                            // the tracked windowId.
                            synchronized (eventProcessor) {
                                AccessibilityEvent previousTextEvent = eventProcessor.pendingTextEvent;
                                if (previousTextEvent != null) {
                                    previousTextEvent.recycle();
                                }
                                eventProcessor.pendingTextEvent = AccessibilityEvent.obtain(accessibilityEvent);
                                if (!eventProcessor.isSameWindow(eventProcessor.pendingTextEvent) || accessibilityEvent.getWindowId() != eventProcessor.windowId) {
                                    eventProcessor.resetState();
                                }
                            }
                        }
                        // Runs for every event type once the processor is started, after the
                        // routing above.
                        eventProcessor.flushEvents();
                    }
                } else if (debug) {
                    Log.w("LoganAccessibilityService", "discarding event " + accessibilityEvent);
                }
                if (debug) {
                    AccessibilityEvent.eventTypeToString(accessibilityEvent.getEventType());
                    // deadline is non-null here because it was created under the same debug flag.
                    deadline.check();
                }
                // Recycled on every path, so anything kept beyond this call must be an obtained
                // copy as above.
                accessibilityEvent.recycle();
                return;
            case 2:
                BrailleManager brailleManager = (BrailleManager) this.arg1;
                BluetoothDevice bluetoothDevice = (BluetoothDevice) this.arg2;
                int noIndex = BrailleManager.NO_INDEX;
                // A device that is not bonded is sent to pairing and is not connected here.
                if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    brailleManager.pairDevice(bluetoothDevice, true);
                    return;
                } else {
                    // display is assigned even when createDriver returns null; only a non-null
                    // driver sets connectionState and sends handler message 0.
                    if ((brailleManager.display = BluetoothDevices.createDriver(bluetoothDevice)) != null) {
                        brailleManager.connectionState = 4;
                        brailleManager.handler.sendEmptyMessage(0);
                        return;
                    }
                    return;
                }
            case 3:
                runAndNotify();
                return;
            case 4:
                ((ProfileHelper) this.arg1).updateProfile((Context) this.arg2, false);
                return;
            case 5:
                OverlayWindow overlayWindow = (OverlayWindow) this.arg1;
                View view = (View) this.arg2;
                try {
                    // Removes the view synchronously. Any exception, such as the view no longer
                    // being attached, is swallowed and logged only in debug.
                    overlayWindow.windowManager.removeViewImmediate(view);
                } catch (Exception exception) {
                    if (OverlayWindow.debug) {
                        Log.e("AccessibilityOverlay", "removeView exception", exception);
                    }
                }
                return;
            case 6:
                TextOverlayBanner textOverlayBanner = (TextOverlayBanner) this.arg1;
                String settingKey = (String) this.arg2;
                boolean bannerDebug = TextOverlayBanner.DEBUG;
                int settingChanged = 1;
                // The key is compared against each banner setting's prefKey in turn, and only the
                // matched field is reloaded. A null key throws here.
                if (settingKey.equals(BannerSetting.MAX_WIDTH.prefKey)) {
                    textOverlayBanner.maxWidthRatio = textOverlayBanner.getFloatSetting(BannerSetting.MAX_WIDTH);
                } else if (settingKey.equals(BannerSetting.MAX_HEIGHT.prefKey)) {
                    textOverlayBanner.maxHeightRatio = textOverlayBanner.getFloatSetting(BannerSetting.MAX_HEIGHT);
                } else if (settingKey.equals(BannerSetting.DELAY.prefKey)) {
                    textOverlayBanner.delayMillis = textOverlayBanner.getIntSetting(BannerSetting.DELAY, 10);
                    // A delay change also posts an ActionRunnable with code 4 to the banner's
                    // handler, in addition to the restyle below.
                    textOverlayBanner.handler.post(new ActionRunnable(4, textOverlayBanner));
                } else if (settingKey.equals(BannerSetting.TEXT_SIZE.prefKey)) {
                    // The stored value is scaled by 20, e.g. a setting of 1.5 yields a text size
                    // of 30.
                    textOverlayBanner.textSize = textOverlayBanner.getFloatSetting(BannerSetting.TEXT_SIZE) * 20.0f;
                } else if (settingKey.equals(BannerSetting.TEXT_COLOR.prefKey)) {
                    textOverlayBanner.textColor = textOverlayBanner.getIntSetting(BannerSetting.TEXT_COLOR, 16);
                } else if (settingKey.equals(BannerSetting.BACKGROUND_OPACITY.prefKey)) {
                    textOverlayBanner.backgroundOpacity = textOverlayBanner.getIntSetting(BannerSetting.BACKGROUND_OPACITY, 16);
                } else if (settingKey.equals(BannerSetting.BACKGROUND_COLOR.prefKey)) {
                    textOverlayBanner.backgroundColor = textOverlayBanner.getIntSetting(BannerSetting.BACKGROUND_COLOR, 16);
                } else if (settingKey.equals(BannerSetting.TITLE_JUSTIFICATION.prefKey)) {
                    textOverlayBanner.titleGravity = textOverlayBanner.getIntSetting(BannerSetting.TITLE_JUSTIFICATION, 10);
                } else if (settingKey.equals(BannerSetting.BODY_JUSTIFICATION.prefKey)) {
                    textOverlayBanner.bodyGravity = textOverlayBanner.getIntSetting(BannerSetting.BODY_JUSTIFICATION, 10);
                } else if (settingKey.equals(BannerSetting.FORCE_MAX_DIMENSIONS.prefKey)) {
                    // Boolean.parseBoolean returns true only for "true" ignoring case; any other
                    // text or null gives false.
                    textOverlayBanner.forceMaxDimensions = Boolean.parseBoolean(textOverlayBanner.getSetting(BannerSetting.FORCE_MAX_DIMENSIONS));
                } else if (settingKey.equals(BannerSetting.HORIZONTAL_POSITION.prefKey)) {
                    textOverlayBanner.horizontalPosition = textOverlayBanner.getSetting(BannerSetting.HORIZONTAL_POSITION);
                } else if (settingKey.equals(BannerSetting.VERTICAL_POSITION.prefKey)) {
                    textOverlayBanner.verticalPosition = textOverlayBanner.getSetting(BannerSetting.VERTICAL_POSITION);
                } else {
                    // An unknown key changes nothing and skips applyStyle.
                    settingChanged = 0;
                }
                if (settingChanged != 0) {
                    textOverlayBanner.applyStyle();
                    return;
                }
                return;
            case 7:
                PreferenceSettings preferenceSettings = (PreferenceSettings) this.arg1;
                CountDownLatch countDownLatch = (CountDownLatch) this.arg2;
                boolean settingsDebug = PreferenceSettings.debug;
                // Teardown order: unregister the observer, drop the listener, remove the relay
                // from the shared listener list, then count down last. A thread awaiting the latch
                // therefore sees all three steps done.
                preferenceSettings.context.getContentResolver().unregisterContentObserver(preferenceSettings.observer);
                preferenceSettings.listener = null;
                DatabaseChangeForwarder observerRelay = preferenceSettings.observerRelay;
                ProfileDatabaseHelper.listeners.remove(observerRelay);
                countDownLatch.countDown();
                return;
            case 8:
                NavigationEventHandler navigationEventHandler = (NavigationEventHandler) this.arg1;
                Context context = (Context) this.arg2;
                boolean handlerDebug = NavigationEventHandler.DEBUG;
                Intent intent = new Intent(context, ConfirmLocaleChangeActivity.class);
                // The handler's current locale is handed to the confirmation activity as the
                // FROM_LOCALE extra.
                intent.putExtra("com.amazon.logan.FROM_LOCALE", navigationEventHandler.locale);
                // NEW_TASK is required when starting an activity from a context that is not an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            // Any code outside 0–8 lands here and casts arg1 and arg2 as shown, so mismatched
            // arguments fail with ClassCastException.
            default:
                ((AccessibilityToggleService) this.arg1).applyDesiredTechs((Map) this.arg2);
                return;
        }
    }
}
