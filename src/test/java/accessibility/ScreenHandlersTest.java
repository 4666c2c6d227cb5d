/*
 * Tests the screen handlers through the navigation handler of a started service. setUp builds a
 * small window: a frame holding one text view that reads "Hello brave world". It turns that window
 * into a control, and each test loads it with onNewWindow before sending gestures or navigation.
 * The dictation test swaps the static device type and restores it in finally. The book test builds
 * its own sealed tree in the Kindle package and clears the static pending-focus flag when it ends.
 */
package accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.NavigationCursor.NavigationDirection;
import accessibility.controls.NavigationCursor.NavigationUnit;
import accessibility.controls.StartedService;
import app.accessibility2.NavigationEventHandler;
import app.accessibility3.LoganCore;
import app.dialogs.BrailleFocusState;
import app.dialogs.SystemUtils;

import com.amazon.logan.LoganAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The screen handlers run as scripts of the navigation handler once a window loads them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHandlersTest {
    private LoganAccessibilityService service;
    private LoganCore core;
    private NavigationEventHandler handler;
    private AccessibilityControl window;

    @Before
    public void setUp() {
        service = StartedService.create();
        core = service.components;
        // Most steps below call this handler directly, instead of going through the service. The
        // gesture helper is the exception.
        handler = core.getScriptManager().getCurrentEnvironment();
        View host = new View(service);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setSource(host, 1);
        root.setClassName("android.widget.FrameLayout");
        root.setPackageName("com.example.app");
        root.setVisibleToUser(true);
        AccessibilityNodeInfo text = AccessibilityNodeInfo.obtain();
        text.setSource(host, 2);
        text.setClassName("android.widget.TextView");
        text.setPackageName("com.example.app");
        text.setText("Hello brave world");
        text.setVisibleToUser(true);
        // The text node becomes child 0 of the window control, which the selection test focuses.
        shadowOf(root).addChild(text);
        window = core.getControl(root, true);
    }

    @Test
    public void dictationGestureStartsAndTouchEndStopsDictationOnTablets() {
        // deviceType is static and shared by all tests. Its old value is saved here and put back
        // in finally, even when an assertion fails.
        SystemUtils.DeviceType device = SystemUtils.deviceType;
        SystemUtils.deviceType = SystemUtils.DeviceType.FireTablet;
        try {
            handler.onNewWindow(window);
            core.hasInputMethodWindow = true;
            // Gesture 40 goes straight to the handler, so the intent it starts can be checked at
            // once, with no worker queue to drain. The request is a started service carrying the
            // start-dictation action.
            assertTrue(handler.onGesture(40));
            assertEquals("com.amazon.redstone.action.START_DICTATION",
                    shadowOf(service).getNextStartedService().getAction());
            // Earcons stay silent while dictating and come back when it stops.
            assertTrue(core.soundAlertPlayer.suppressed);

            // Ending the touch interaction both stops dictation and lifts the earcon suppression.
            // The stop is another started-service action.
            handler.onTouchInteractionEnd();
            assertEquals("com.amazon.redstone.action.STOP_DICTATION",
                    shadowOf(service).getNextStartedService().getAction());
            assertFalse(core.soundAlertPlayer.suppressed);
        } finally {
            SystemUtils.deviceType = device;
        }
    }

    /** Delivers a gesture to the service as Android does and waits until its worker handled it. */
    private boolean gesture(int gestureId) {
        // The return value is taken before settle runs, so it tells whether the service accepted
        // the gesture, not what the queued work later did.
        boolean accepted = service.onGesture(gestureId);
        StartedService.settle(service);
        return accepted;
    }

    @Test
    public void selectionGesturesCopyTheWordsBetweenThem() {
        handler.onNewWindow(window);
        // Focus starts on the text as a whole. One word move puts the cursor on "Hello", and the
        // first selection gesture marks that word. The next move reaches "brave", and the second
        // gesture closes the selection there, copying "Hello brave".
        handler.cursor.focusControl(window.getChild(0));
        handler.navigate(NavigationUnit.Word, NavigationDirection.Forward);
        assertTrue(gesture(41));
        handler.navigate(NavigationUnit.Word, NavigationDirection.Forward);
        assertTrue(gesture(41));

        ClipboardManager clipboard = service.getSystemService(ClipboardManager.class);
        assertEquals("Hello brave", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The paste gesture reaches the handler too; a gesture that nothing handles is refused.
        assertTrue(gesture(42));
        assertFalse(gesture(18));
    }

    /**
     * Every node of the book tree gets the same host view, package and visibility. The id keeps
     * the nodes apart, and the text may be null, as it is for the frame and the page view.
     */
    private static AccessibilityNodeInfo kindleNode(View host, int id, String className, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setSource(host, id);
        node.setClassName(className);
        node.setPackageName("com.amazon.kindle");
        node.setText(text);
        node.setVisibleToUser(true);
        return node;
    }

    @Test
    public void bookStepOntoAnEmptyPageWaitsForTheAppsFocusThenGoesOn() {
        View host = new View(service);
        AccessibilityNodeInfo root = kindleNode(host, 10, "android.widget.FrameLayout", null);
        shadowOf(root).addChild(kindleNode(host, 11, "android.widget.TextView", "Title"));
        shadowOf(root).addChild(kindleNode(host, 12, "android.widget.TextView", "Page one"));
        // The page view has no text and is focusable. That makes it the empty page that the
        // control step lands on.
        AccessibilityNodeInfo page = kindleNode(host, 13, "com.amazon.krf.platform.KRFView.VirtualView", null);
        page.setFocusable(true);
        shadowOf(root).addChild(page);
        shadowOf(root).addChild(kindleNode(host, 14, "android.widget.TextView", "Page two"));
        // Nodes from the system come sealed.
        for (AccessibilityNodeInfo node : new AccessibilityNodeInfo[] {root, page}) {
            // setSealed is called by reflection to mark only the root and the page as sealed. The
            // three text nodes stay unsealed.
            ReflectionHelpers.callInstanceMethod(node, "setSealed", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        }
        // The service is given this tree as its active window before the control is built and
        // loaded.
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityControl book = core.getControl(root, true);
        handler.onNewWindow(book);
        // The new window queues a cursor refresh on the service's worker; it runs first, as on the
        // device, instead of racing the steps below for the cursor.
        shadowOf(service.worker.thread.getLooper()).idle();
        try {
            // Child 1 is "Page one". A forward control step from it lands on child 2, the empty
            // page. The cursor stops there with pendingFocus set instead of going on.
            handler.cursor.focusControl(book.getChild(1));
            handler.navigate(NavigationUnit.Control, NavigationDirection.Forward);
            AccessibilityControl empty = book.getChild(2);
            assertSame(empty, handler.cursor.currentControl);
            assertTrue(BrailleFocusState.pendingFocus);

            // The app focuses the empty page view: the deferred step runs now.
            handler.onAppPerformedAccessibilityFocusAction(empty);
            // Once the app's focus arrives on the empty page, the deferred step continues from it
            // to child 3, "Page two".
            assertEquals("Page two", handler.cursor.currentControl.getText().toString());
        } finally {
            // pendingFocus is static. It is cleared in finally so that a failed assertion does not
            // leave it set for later tests.
            BrailleFocusState.pendingFocus = false;
        }
    }
}
