/*
 * Checks that the volume key handler, active as one of the navigation handler's scripts once a
 * window is loaded, consumes the volume keys. It also checks that each press moves the music
 * stream by one step. Key events go straight to the handler, not through the service.
 */
package accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.StartedService;
import app.accessibility2.NavigationEventHandler;
import app.accessibility3.LoganCore;

import com.amazon.logan.LoganAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The volume key handler runs as a script of the navigation handler and takes the volume keys. */
@RunWith(RobolectricTestRunner.class)
public class VolumeKeyHandlerTest {

    @Test
    public void volumeKeysAdjustTheMusicStream() {
        // The started service supplies the core, and through it the script manager and its current
        // environment.
        LoganAccessibilityService service = StartedService.create();
        LoganCore core = service.components;
        NavigationEventHandler handler = core.getScriptManager().getCurrentEnvironment();
        assertNotNull(handler);

        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setSource(new View(service), 1);
        root.setClassName("android.widget.FrameLayout");
        root.setPackageName("com.example.app");
        AccessibilityControl window = core.getControl(root, true);
        // Keys are sent only after a window is loaded, as in the other script tests.
        handler.onNewWindow(window);

        AudioManager audio = service.getSystemService(AudioManager.class);
        // Starting at 5 leaves room both ways: one step up should give 6, and one step down should
        // give 5 again.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Volume up is sent as a full down and up, and both events are consumed. The stream is
        // read after the up.
        assertTrue(handler.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(handler.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Volume down is checked right after its down event, with no up sent, so the change must
        // already happen on the down.
        assertTrue(handler.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
