/*
 * Tests the navigation cursor on small node trees built with Robolectric shadows. Word moves go
 * through a text view's words and then on to the next control. Character, sentence, heading and
 * link units are driven through the navigation handler, and table cells and a scrollable list are
 * covered too. Each test starts its own service and gets its controls from that service's core.
 */
package accessibility.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.os.Bundle;
import android.util.Pair;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.CollectionInfo;
import android.view.accessibility.AccessibilityNodeInfo.CollectionItemInfo;

import accessibility.controls.NavigationCursor.NavigationDirection;
import accessibility.controls.NavigationCursor.NavigationUnit;
import app.accessibility2.NavigationEventHandler;
import app.accessibility3.LoganCore;

import com.amazon.logan.LoganAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cursor moves word by word through a control's text, then on to the next control. */
@RunWith(RobolectricTestRunner.class)
public class NavigationCursorTest {

    /**
     * Every node made here is a visible TextView. The caller picks the id, which must differ
     * within one tree.
     */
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

        NavigationCursor cursor = core.cursor;
        // focusControl lands on the control as a whole. The first nextWord then gives the first
        // word, "Hello", rather than skipping past it.
        cursor.focusControl(rootControl.getChild(0));
        cursor.nextWord();
        assertEquals("Hello", cursor.getCurrentWord());
        cursor.nextWord();
        assertEquals("brave", cursor.getCurrentWord());
        cursor.nextWord();
        assertEquals("world", cursor.getCurrentWord());
        // After the last word, one more move leaves the control for the next sibling, "Next".
        cursor.nextWord();
        assertEquals("Next", cursor.currentControl.getText().toString());
    }

    @Test
    public void characterSentenceHeadingAndLinkMovesFromTheNavigationHandler() {
        LoganAccessibilityService service = StartedService.create();
        LoganCore core = service.components;
        NavigationEventHandler handler = core.getScriptManager().getCurrentEnvironment();
        View host = new View(service);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setSource(host, 1);
        root.setClassName("android.widget.FrameLayout");
        root.setVisibleToUser(true);
        shadowOf(root).addChild(text(host, 2, "Hi. Go on."));
        shadowOf(root).addChild(text(host, 3, "Body"));
        AccessibilityNodeInfo heading = text(host, 4, "Chapter");
        heading.setHeading(true);
        shadowOf(root).addChild(heading);
        AccessibilityNodeInfo web = text(host, 5, "Page");
        web.addAction(AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT);
        shadowOf(root).addChild(web);
        AccessibilityControl rootControl = core.getControl(root, true);

        NavigationCursor cursor = handler.cursor;
        // The handler and the core share one cursor, so moves made through the handler show on
        // core.cursor too.
        assertSame(core.cursor, cursor);
        cursor.focusControl(rootControl.getChild(0));
        // After focusing, the first character move gives index 0, not 1: it enters the text at its
        // start. The next move gives 1, and a backward move returns to 0.
        handler.navigate(NavigationUnit.Character, NavigationDirection.Forward);
        assertEquals(0, cursor.cursorIndex);
        handler.navigate(NavigationUnit.Character, NavigationDirection.Forward);
        assertEquals(1, cursor.cursorIndex);
        handler.navigate(NavigationUnit.Character, NavigationDirection.Backward);
        assertEquals(0, cursor.cursorIndex);

        // From character 0, which is inside the first sentence "Hi.", a forward sentence move
        // reaches "Go on.". One more finds no sentence left and goes to the next control, "Body".
        handler.navigate(NavigationUnit.Sentence, NavigationDirection.Forward);
        assertEquals("Go on.", cursor.getCurrentSentence());
        handler.navigate(NavigationUnit.Sentence, NavigationDirection.Forward);
        assertEquals("Body", cursor.currentControl.getText().toString());

        // From "Body", the next node marked with setHeading(true) is "Chapter".
        handler.navigate(NavigationUnit.Heading, NavigationDirection.Forward);
        assertEquals("Chapter", cursor.currentControl.getText().toString());

        // Web content takes link moves itself: the cursor asks its node for the next link.
        cursor.focusControl(rootControl.getChild(3));
        handler.navigate(NavigationUnit.HTMLLink, NavigationDirection.Forward);
        AccessibilityNodeInfo asked = ((com.amazon.logan.controls.AccessibilityNodeInfoControl) cursor.currentControl).nodeInfo;
        // The first action performed on that node carries the request: the action id, and the
        // element type "link" in its bundle.
        Pair<Integer, Bundle> request = shadowOf(asked).getPerformedActionsWithArgs().get(0);
        assertEquals(AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT, (int) request.first);
        assertEquals("link", request.second.getString(AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING));
        // The node took the move, so the focus it brings is announced as the link reached.
        assertTrue(cursor.htmlNavigationPending);
    }

    @Test
    public void tableCellsHoldTextMovesAndAListScrollsAtItsEnd() {
        LoganAccessibilityService service = StartedService.create();
        LoganCore core = service.components;
        NavigationEventHandler handler = core.getScriptManager().getCurrentEnvironment();
        NavigationCursor cursor = handler.cursor;
        View host = new View(service);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setSource(host, 1);
        root.setClassName("android.widget.FrameLayout");
        root.setVisibleToUser(true);
        shadowOf(root).addChild(text(host, 2, "Intro"));
        AccessibilityNodeInfo grid = AccessibilityNodeInfo.obtain();
        grid.setSource(host, 10);
        grid.setClassName("android.widget.GridView");
        grid.setVisibleToUser(true);
        grid.setCollectionInfo(CollectionInfo.obtain(2, 2, false));
        // This builds a 2-by-2 grid. Cell i sits at row i / 2 and column i % 2, so cell1 is row 0,
        // column 1, and cell2 is row 1, column 0.
        for (int i = 0; i < 4; i++) {
            AccessibilityNodeInfo cell = text(host, 11 + i, "cell" + i);
            cell.setCollectionItemInfo(CollectionItemInfo.obtain(i / 2, 1, i % 2, 1, false));
            shadowOf(grid).addChild(cell);
        }
        shadowOf(root).addChild(grid);
        AccessibilityControl rootControl = core.getControl(root, true);

        // The table unit jumps from the text before the table onto the table.
        cursor.focusControl(rootControl.getChild(0));
        // From "Intro", the next table is child 1 of the root, the grid, which the factory made a
        // TableControl.
        handler.navigate(NavigationUnit.Table, NavigationDirection.Forward);
        TableControl table = (TableControl) cursor.currentControl;
        assertSame(rootControl.getChild(1), table);

        // In a cell, word moves stay inside the cell; control moves go on to the next cell.
        cursor.focusControl(table.getChild(1));
        // cell1 holds a single word. The first word move gives it, and the second finds no more
        // words but stays on the cell instead of leaving the table.
        handler.navigate(NavigationUnit.Word, NavigationDirection.Forward);
        assertEquals("cell1", cursor.getCurrentWord());
        handler.navigate(NavigationUnit.Word, NavigationDirection.Forward);
        assertSame(table.getChild(1), cursor.currentControl);
        // A control move goes from cell1 to cell2, the next cell in child order.
        handler.navigate(NavigationUnit.Control, NavigationDirection.Forward);
        assertEquals("cell2", cursor.currentControl.getText().toString());

        // After the last item of a list that can scroll on, the list is scrolled forward.
        AccessibilityNodeInfo list = AccessibilityNodeInfo.obtain();
        list.setSource(host, 20);
        list.setClassName("android.widget.ListView");
        list.setVisibleToUser(true);
        // The list is scrollable and offers ACTION_SCROLL_FORWARD, so it can still scroll on.
        list.setScrollable(true);
        list.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        shadowOf(list).addChild(text(host, 21, "First"));
        shadowOf(list).addChild(text(host, 22, "Last"));
        AccessibilityControl listControl = core.getControl(list, true);
        cursor.focusControl(listControl.getChild(1));
        // Moving forward from "Last", the final child, scrolls the list instead of leaving it, and
        // the scroll action is recorded on the list's node. No new children appear, so the cursor
        // stays on "Last".
        handler.navigate(NavigationUnit.Control, NavigationDirection.Forward);
        AccessibilityNodeInfo scrolled = ((com.amazon.logan.controls.AccessibilityNodeInfoControl) listControl).nodeInfo;
        assertTrue(shadowOf(scrolled).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD));
        assertEquals("Last", cursor.currentControl.getText().toString());
    }
}
