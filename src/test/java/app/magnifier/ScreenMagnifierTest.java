/*
 * Runs the service as a Fire TV with the secure magnification setting on and a 1920x1080 region,
 * then drives the ScreenMagnifier it holds through key events sent to onKeyEvent and through a
 * focus change. The idle helper advances the worker's clock and then drains the main looper, which
 * is how the magnifier's delayed work gets to run. The single test goes in order: start, zoom, pan
 * with menu held, follow focus, then explore mode entered by a long menu hold and left with back.
 * Each step reads the magnifier's fields directly. The device type is static, so it is restored
 * after each test.
 */
package app.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import app.accessibility3.LoganCore;
import app.dialogs.SystemUtils;

import com.amazon.logan.LoganAccessibilityService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screen magnifier of a Fire TV with magnification on, as the service runs it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMagnifierTest {
    private SystemUtils.DeviceType savedType;
    private LoganAccessibilityService service;
    private Looper worker;
    private ScreenMagnifier magnifier;

    @Before
    public void connectOnTv() {
        savedType = SystemUtils.deviceType;
        SystemUtils.deviceType = SystemUtils.DeviceType.FireTV;
        service = Robolectric.buildService(LoganAccessibilityService.class).create().get();
        // Both the setting and the region are in place before the connection, after which the
        // magnifier must exist.
        Settings.Secure.putInt(service.getContentResolver(), "accessibility_display_magnification_enabled", 1);
        // The platform reports a 1920x1080 display to magnify.
        service.getMagnificationController().getMagnificationRegion().set(0, 0, 1920, 1080);
        worker = service.worker.thread.getLooper();
        // Runs what the creation posted to the worker before onServiceConnected.
        shadowOf(worker).idle();
        service.onServiceConnected();
        idle(0);
        magnifier = service.screenMagnifier;
        assertNotNull(magnifier);
    }

    @After
    public void restoreDeviceType() {
        SystemUtils.deviceType = savedType;
    }

    private void idle(long millis) {
        shadowOf(worker).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean key(int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same instant and the repeat count is 0.
        return service.onKeyEvent(new KeyEvent(now, now, action, keyCode, 0));
    }

    private boolean press(int keyCode) {
        boolean down = key(KeyEvent.ACTION_DOWN, keyCode);
        boolean up = key(KeyEvent.ACTION_UP, keyCode);
        // Both events are sent before the results are combined, so the up is sent even when the
        // down was not consumed.
        return down && up;
    }

    @Test
    public void zoomsPansFollowsFocusAndExplores() {
        // Starting magnifies at the stored scale (1.5 when none is stored).
        idle(250);
        assertTrue(magnifier.callbackEnabled);
        assertEquals(1.5f, magnifier.scale, 0f);

        // The zoom-in key steps up the zoom.
        assertTrue(press(KeyEvent.KEYCODE_ZOOM_IN));
        // One zoom-in step takes the scale from 1.5 to 1.75, a step of 0.25.
        assertEquals(1.75f, magnifier.scale, 0f);

        // With menu held, the D-pad pans.
        float x = magnifier.centerX;
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(magnifier.centerX > x);

        // The magnified area follows the focused control.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setSource(new View(service), 2);
        node.setClassName("android.widget.Button");
        node.setText("Settings");
        node.setVisibleToUser(true);
        // The bounds sit in the top-left corner, away from the current center, so following focus
        // has to move centerX.
        node.setBoundsInScreen(new Rect(0, 0, 40, 20));
        LoganCore core = service.components;
        core.cursor.focusControl(core.getControl(node, true));
        float before = magnifier.centerX;
        idle(250);
        assertTrue(magnifier.centerX != before);

        // Menu held alone for over a second, with the repeated downs Android sends while it is
        // held, enters explore mode once, where the D-pad pans on its own; back leaves it.
        idle(ScreenMagnifier.MENU_REPEAT_TIMEOUT);
        // The wait above lets the earlier menu presses expire, so this down starts a fresh hold.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        int toggles = 0;
        // Thirty repeats 50 ms apart span 1.5 seconds, past the one-second hold; counting the
        // changes checks that later repeats do not flip the mode back.
        for (int repeat = 1; repeat <= 30; repeat++) {
            boolean wasExploring = magnifier.exploreMode;
            idle(50);
            long now = SystemClock.uptimeMillis();
            service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, repeat));
            toggles += magnifier.exploreMode != wasExploring ? 1 : 0;
        }
        assertEquals(1, toggles);
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The release does not leave explore mode.
        assertTrue(magnifier.exploreMode);
        float y = magnifier.centerY;
        // With menu no longer held, DPAD_DOWN pans on its own and moves centerY down.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(magnifier.centerY > y);
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(magnifier.exploreMode);
    }
}
