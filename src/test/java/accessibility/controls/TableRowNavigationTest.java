package accessibility.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.CollectionInfo;
import android.view.accessibility.AccessibilityNodeInfo.CollectionItemInfo;

import app.accessibility3.LoganCore;

import com.amazon.logan.LoganAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A grid node becomes a TableControl with cells through the factories the core registers; the
 * table's row gesture moves the navigation cursor up and down a column and records the move in
 * TableControl.cursor, which decides which heading is spoken again.
 */
@RunWith(RobolectricTestRunner.class)
public class TableRowNavigationTest {
    private LoganCore core;
    private TableControl table;

    @Before
    public void setUp() {
        LoganAccessibilityService service = StartedService.create();
        core = service.components;
        View host = new View(service);
        // Three rows of two columns; row 0 holds the column headings.
        AccessibilityNodeInfo grid = AccessibilityNodeInfo.obtain();
        grid.setSource(host, 100);
        grid.setClassName("android.widget.GridView");
        grid.setVisibleToUser(true);
        grid.setCollectionInfo(CollectionInfo.obtain(3, 2, false));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 2; column++) {
                AccessibilityNodeInfo cell = AccessibilityNodeInfo.obtain();
                cell.setSource(host, 101 + row * 2 + column);
                cell.setClassName("android.widget.TextView");
                cell.setText("r" + row + "c" + column);
                cell.setVisibleToUser(true);
                cell.setCollectionItemInfo(CollectionItemInfo.obtain(row, 1, column, 1, row == 0));
                shadowOf(grid).addChild(cell);
            }
        }
        table = (TableControl) core.getControl(grid, true);
    }

    private TableCellControl cell(int index) {
        return (TableCellControl) table.getChild(index);
    }

    @Test
    public void rowGestureMovesDownAndUpTheColumn() {
        assertTrue(cell(0) instanceof HeadingCell);
        TableCellControl start = cell(3);
        assertSame(table, start.table);
        NavigationCursor cursor = core.cursor;
        cursor.focusControl(start);

        assertTrue(table.processGesture(2));
        assertEquals("r2c1", cursor.currentControl.getText().toString());
        assertNotNull(table.cursor);
        assertEquals(2, table.cursor.row);
        assertEquals(1, table.cursor.column);
        assertSame(start, table.cursor.parent.element);

        // The column heading covers the cell; after a move down the column it is not repeated.
        TableCellControl reached = (TableCellControl) cursor.currentControl;
        assertEquals("r0c1", reached.getSummary());
        assertEquals("", reached.describeLocation(true, true, false, true));

        // Leaving the reached cell and coming back reads it in full again.
        cursor.focusControl(cell(4));
        cursor.focusControl(reached);
        assertNull(table.cursor);

        assertTrue(table.processGesture(1));
        assertTrue(table.processGesture(1));
        assertEquals("r0c1", cursor.currentControl.getText().toString());
        // No row above the first.
        assertFalse(table.processGesture(1));
        assertEquals("r0c1", cursor.currentControl.getText().toString());
    }
}
