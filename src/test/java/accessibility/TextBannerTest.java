/*
 * Drives the text banner end to end on a service built with Robolectric. The device type is forced
 * to Fire TV, and the banner preferences are written before the service is created, so it starts
 * with the banner on. setUp finds the banner among the navigation handler's scripts and loads a
 * player window. The test then focuses a control, presses media keys and sends announcements,
 * advancing virtual time with idle(). The device type is static, so @After puts the saved value
 * back.
 */
package accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import accessibility.controls.AccessibilityControl;
import app.accessibility2.NavigationEventHandler;
import app.accessibility2.ScriptingEventListener;
import app.accessibility3.LoganCore;
import app.dialogs.SystemUtils;
import app.dialogs.TextBannerTutorialActivity;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.provider.PreferenceSettings;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text banner on a Fire TV, as the service's navigation handler runs it. */
@RunWith(RobolectricTestRunner.class)
public class TextBannerTest {
    private SystemUtils.DeviceType savedType;
    private LoganAccessibilityService service;
    private Looper worker;
    private TextBanner banner;

    @Before
    public void startServiceWithBannerOn() {
        // The value is saved before the change so that restoreDeviceType can put it back after
        // each test.
        savedType = SystemUtils.deviceType;
        SystemUtils.deviceType = SystemUtils.DeviceType.FireTV;
        Context context = RuntimeEnvironment.getApplication();
        // The preferences are written before buildService, so the service reads the banner as on,
        // and the height as set, when it starts.
        PreferenceSettings prefs = new PreferenceSettings(context, Looper.getMainLooper());
        prefs.putBoolean("text_banner_on", true);
        // A low banner holds one line per page.
        prefs.putString("pref_banner_height", "0.05");
        service = Robolectric.buildService(LoganAccessibilityService.class).create().get();
        // The worker's looper is kept so its queue can be stepped by hand. Idling it once here
        // lets the startup work finish before the scripts are searched.
        worker = service.worker.thread.getLooper();
        shadowOf(worker).idle();
        NavigationEventHandler handler = service.components.getScriptManager().environment;
        // If no script is a TextBanner, banner stays null and the test fails at its first use.
        for (ScriptingEventListener script : handler.callbackRegistry.scripts) {
            if (script instanceof TextBanner) banner = (TextBanner) script;
        }
        // A new window of an app makes the banner one of its active scripts.
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        window.setSource(new View(service), 1);
        window.setPackageName("com.example.player");
        window.setVisibleToUser(true);
        // The window carries the same package name that the announcements give later.
        handler.onNewWindow(service.components.getControl(window, true));
    }

    @After
    public void restoreDeviceType() {
        SystemUtils.deviceType = savedType;
    }

    /** Runs the worker, then the event thread it hands events to, then the worker again. */
    private void idle(long millis) {
        // Only this call advances virtual time. The event thread and the main looper are drained
        // of what is already due, and the worker runs once more so that work the event thread
        // posted back to it is done too.
        shadowOf(worker).idleFor(Duration.ofMillis(millis));
        shadowOf(service.components.eventProcessor.looper).idle();
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean key(int action, int keyCode) {
        // Down time and event time are both now, and the repeat count is 0: a fresh key press. The
        // event goes through the service, not straight to the handler.
        long now = SystemClock.uptimeMillis();
        return service.onKeyEvent(new KeyEvent(now, now, action, keyCode, 0));
    }

    @Test
    public void focusedLabelThenDetailsAnnouncementsAndHoldToHide() {
        // The first enable opens the tutorial.
        Intent tutorial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TextBannerTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // Enabling the banner both opens the tutorial and leaves the banner's enabled flag set.
        assertTrue(banner.enabled);

        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setSource(new View(service), 2);
        node.setClassName("android.widget.Button");
        node.setContentDescription("Play movie");
        node.setVisibleToUser(true);
        // The usage hint travels in the node's extras under the remote key. It is the text the
        // details page shows later.
        node.getExtras().putString("com.amazon.accessibility.usageHint.remote", "Press select to watch");
        LoganCore core = service.components;
        AccessibilityControl control = core.getControl(node, true);
        core.cursor.focusControl(control);
        // 600 ms of worker time lets the focus change reach the banner and be drawn before the
        // views are read.
        idle(600);

        // The label shows at once, on its own.
        assertNotNull(banner.bannerView.overlayLayout);
        assertEquals(View.VISIBLE, banner.bannerView.overlayLayout.getVisibility());
        assertEquals("Play movie", banner.bannerView.titleView.getText().toString());
        assertEquals(View.GONE, banner.bannerView.bodyView.getVisibility());

        // Fast forward pages through the label, then its details.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        idle(50);
        String more = service.getString(com.amazon.logan.R.string.banner_fast_forward);
        assertEquals("Play movie" + more, banner.bannerView.titleView.getText().toString());
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        idle(50);
        // The second press moves to page 1, the details page. The title is hidden and the body
        // holds the usage hint.
        assertEquals(1, banner.bannerView.currentPage);
        assertEquals(View.GONE, banner.bannerView.titleView.getVisibility());
        assertTrue(banner.bannerView.bodyView.getText().toString().contains("Press select to watch"));

        // An announcement is shown above the details for 3 s.
        AccessibilityEvent announcement = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        announcement.getText().add("Download finished");
        announcement.setPackageName("com.example.player");
        service.onAccessibilityEvent(announcement);
        // 200 ms is enough for the announcement to reach the body, well inside its 3 s.
        idle(200);
        assertTrue(banner.bannerView.bodyView.getText().toString().contains("Download finished"));
        // A second announcement 2 s later keeps its own 3 s.
        idle(2000);
        AccessibilityEvent second = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        second.getText().add("Upload finished");
        second.setPackageName("com.example.player");
        service.onAccessibilityEvent(second);
        // On the timeline, the first announcement comes at 0 ms and the second at 2200 ms. At 3700
        // ms the first one's 3 s are over, but the second is only 1500 ms old, so it still shows.
        idle(1500);
        assertTrue(banner.announcement, banner.announcement.contains("Upload finished"));
        // Another 3600 ms brings the time to 7300 ms, past the second announcement's end at 5200
        // ms, so the announcement text is back to empty.
        idle(3600);
        assertEquals("", banner.announcement);

        // Play/pause held past 300 ms hides the banner; its up is consumed.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // 350 ms passes the 300 ms hold threshold before the up arrives. The up is still consumed,
        // and by then the banner's overlay has been removed.
        idle(350);
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertNull(banner.bannerView.overlayLayout);
    }
}
