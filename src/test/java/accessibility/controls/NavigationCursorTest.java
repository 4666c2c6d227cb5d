package accessibility.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import app.accessibility3.LoganCore;

import com.amazon.logan.LoganAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cursor moves word by word through a control's text, then on to the next control. */
@RunWith(RobolectricTestRunner.class)
public class NavigationCursorTest {

    private static AccessibilityNodeInfo text(View host, int id, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setSource(host, id);
        node.setClassName("android.widget.TextView");
        node.setText(text);
        node.setVisibleToUser(true);
        return node;
    }

    @Test
    public void nextWordWalksTheTextThenLeavesTheControl() {
        LoganAccessibilityService service = StartedService.create();
        LoganCore core = service.components;
        View host = new View(service);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setSource(host, 1);
        root.setClassName("android.widget.FrameLayout");
        root.setVisibleToUser(true);
        shadowOf(root).addChild(text(host, 2, "Hello brave world"));
        shadowOf(root).addChild(text(host, 3, "Next"));
        AccessibilityControl rootControl = core.getControl(root, true);

        NavigationCursor cursor = core.controlTree;
        cursor.focusControl(rootControl.getChild(0));
        cursor.nextWord();
        assertEquals("Hello", cursor.getCurrentWord());
        cursor.nextWord();
        assertEquals("brave", cursor.getCurrentWord());
        cursor.nextWord();
        assertEquals("world", cursor.getCurrentWord());
        cursor.nextWord();
        assertEquals("Next", cursor.currentControl.getText().toString());
    }
}
