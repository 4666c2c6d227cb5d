/*
 * This test drives the running accessibility service under Robolectric, with a shadow that
 * supplies input focus and keeps the service info. It binds the translation service in-process,
 * plants a focused editable field and a keyboard window, and opens braille screen input with
 * gesture 21. It then taps synthetic multi-finger chords and one swipe onto the overlay. It checks
 * calibration, the braille cells, the back-translated text set on the field, and the
 * touch-exploration flag being dropped and later restored. Finally it checks that a screen-off
 * broadcast closes everything. Most steps finish asynchronously, so the test polls with until
 * between them.
 */
package com.amazon.logan.braille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import accessibility.controls.StartedService;

import app.accessibility3.LoganCore;

import com.amazon.logan.LoganAccessibilityService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

/**
 * Braille screen input opens on its gesture in an edit field with the keyboard up, takes its touch
 * gestures, and closes when the screen goes off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrailleScreenInputTest.ConnectedService.class)
public class BrailleScreenInputTest {

    /** The system's side of a connected accessibility service: input focus and service info. */
    @Implements(AccessibilityService.class)
    public static class ConnectedService extends ShadowAccessibilityService {
        /**
         * Static, so the test can set it without reaching a shadow instance. It is shared by every
         * shadowed service, which is why the test sets it back to null at the end.
         */
        static AccessibilityNodeInfo inputFocus;
        private AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        @Implementation
        protected AccessibilityNodeInfo findFocus(int focus) {
            // The focus type is ignored, so every findFocus call answers with the field.
            // obtain(node) returns a copy, so a caller that recycles its result leaves the test's
            // field untouched.
            return inputFocus == null ? null : AccessibilityNodeInfo.obtain(inputFocus);
        }

        @Implementation
        protected AccessibilityServiceInfo getServiceInfo() {
            return info;
        }

        /**
         * Each shadow keeps whatever info the service last set, so flag changes such as turning
         * off touch exploration can be read back through getServiceInfo.
         */
        @Implementation
        protected void setServiceInfo(AccessibilityServiceInfo info) {
            this.info = info;
        }
    }

    /**
     * Polls at most 1000 times, about 10 seconds. Each round idles the main looper and then really
     * sleeps 10 ms, giving time to any work off the main looper. The final assert makes a
     * condition that never holds fail the test instead of hanging it.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Fingers put down one after another at the given points, then lifted in reverse order. */
    private static void tap(View overlay, float[]... points) {
        // Every event in one chord shares this down time, so the overlay sees a single gesture.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids match array positions, so pointer i is always listed at index i.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        for (int i = 0; i < points.length; i++) {
            // The pointer index is shifted into the action. The count i+1 lists only the fingers
            // down so far, and each finger lands 1 ms after the previous one.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, i + 1, properties, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Fingers lift in reverse order. With three points, pointer 2 lifts at t+21, pointer 1 at
        // t+22 and pointer 0 at t+23, all after the last down at t+2. Each up event still lists
        // the lifting finger among the i+1 pointers.
        for (int i = points.length - 1; i >= 0; i--) {
            int action = i == 0 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 + points.length - i, action, i + 1,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** One finger moving 400 px across the overlay in the given screen direction. */
    private static void swipe(View overlay, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = 500, y = 800;
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 40 px, 10 ms apart. With dy = -1, y goes 760, 720 and on down to 400, and
        // the up at t+110 lands 400 px from the start.
        for (int i = 1; i <= 10; i++) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x + dx * 40 * i, y + dy * 40 * i, 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP,
                x + dx * 400, y + dy * 400, 0));
    }

    @Test
    public void gestureOpensItThenCalibratedDotsAndSwipesTypeAndScreenOffClosesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TranslationService translation = Robolectric.buildService(TranslationService.class).create().get();
        // Registers the service's binder, so a bindService call for TranslationService connects to
        // this in-process instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TranslationService.class),
                translation.onBind(new Intent("com.amazon.logan.api.BRAILLE_TRANSLATION_SERVICE")));
        LoganAccessibilityService service = StartedService.create();
        LoganCore core = service.components;
        BrailleManager braille = core.brailleManager;

        View host = new View(service);
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setSource(host, 2);
        field.setClassName("android.widget.EditText");
        field.setText("");
        field.setVisibleToUser(true);
        field.setEditable(true);
        field.setFocusable(true);
        field.setFocused(true);
        List<String> typed = new ArrayList<>();
        // Records the text of every ACTION_SET_TEXT sent to the field. Returning true reports
        // every action as performed.
        shadowOf(field).setOnPerformActionListener((action, arguments) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                typed.add(String.valueOf(arguments.getCharSequence(
                        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)));
            }
            return true;
        });
        ConnectedService.inputFocus = field;

        // The keyboard comes up.
        AccessibilityWindowInfo keyboard = AccessibilityWindowInfo.obtain();
        shadowOf(keyboard).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD);
        // The only window reported is the keyboard. The windows-changed event makes the core
        // re-read the windows, and the test waits until it notices the input method.
        shadowOf(service).setWindows(Collections.singletonList(keyboard));
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        until(() -> core.hasInputMethodWindow);

        // True means the service handled the gesture. Opening finishes later, so the test waits
        // for an input view that is not closed.
        assertTrue(service.onGesture(21));
        until(() -> braille.brailleScreenInput != null && !braille.brailleScreenInput.closed);
        // Touch exploration is off while the overlay takes the touches.
        assertEquals(0, service.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE);
        assertTrue(braille.inputSession != null);

        View overlay = braille.brailleScreenInput.overlay.overlayLayout;
        // Calibration: three fingers, then three fingers again clear of the first shape. In
        // tabletop mode the lower shape gives dots 1-3 and the upper one dots 4-6.
        float[] dot1 = {200, 900}, dot2 = {400, 910}, dot3 = {600, 920};
        float[] dot4 = {600, 320}, dot5 = {400, 310}, dot6 = {200, 300};
        tap(overlay, dot6, dot5, dot4);
        tap(overlay, dot1, dot2, dot3);
        // Non-null points show that both calibration chords were taken.
        assertTrue(braille.brailleScreenInput.director.points != null);

        // c, a, t typed as dots go back-translated into the field.
        tap(overlay, dot1, dot4);
        // Dot 1 alone is a.
        tap(overlay, dot1);
        // Dots 2, 3, 4 and 5 are t.
        tap(overlay, dot2, dot3, dot4, dot5);
        // Unicode braille sets one bit per dot above U+2800: 0x09 is dots 1 and 4, 0x01 is dot 1,
        // and 0x1E is dots 2 to 5.
        assertEquals("\u2809\u2801\u281e", braille.inputSession.brailleText.toString());
        // Moves the main looper's clock 300 ms ahead, so work posted with a delay up to that runs
        // before the wait for "cat".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        until(() -> typed.contains("cat"));

        // In tabletop mode the screen's top edge is the user's right: a swipe right types a space,
        // a blank cell.
        swipe(overlay, 0, -1);
        // The swipe toward the screen's top edge appends U+2800, the blank cell.
        assertEquals("\u2809\u2801\u281e\u2800", braille.inputSession.brailleText.toString());
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Closing is asynchronous. Once the input view is gone, the flag must be back on and the
        // session cleared.
        until(() -> braille.brailleScreenInput == null);
        assertEquals(AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE,
                service.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE);
        assertNull(braille.inputSession);
        // Reset because the static outlives the test and would hand this field to later tests.
        ConnectedService.inputFocus = null;
    }
}
