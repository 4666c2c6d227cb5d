/*
 * Checks how the core's registered factories turn nodes into controls. The class name, and for a
 * collection its row count, decide the control type, role and usage hints. Further tests swap a
 * control's node with setNodeInfo and check that expanded state and braille text follow the new
 * node. Another checks that a URL span in a text view becomes its own link segment, which opens
 * the URL. Every node comes from node(), which gives each one a fresh id on one shared host view.
 */
package accessibility.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.CollectionInfo;

import accessibility.tasks.InputSource;
import app.accessibility3.LoganCore;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Nodes become controls through the factories the core registers, by their class names. */
@RunWith(RobolectricTestRunner.class)
public class ControlFactoriesTest {
    private LoganAccessibilityService service;
    private LoganCore core;
    private View host;
    /**
     * The counter starts at 1 and grows with each node, so no two nodes in a test share a source
     * id. A new test instance starts again at 1.
     */
    private int nextId = 1;

    @Before
    public void setUp() {
        service = StartedService.create();
        core = service.components;
        host = new View(service);
    }

    private AccessibilityNodeInfo node(String className, CharSequence text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        // The id is used, then incremented.
        node.setSource(host, nextId++);
        node.setClassName(className);
        node.setText(text);
        node.setVisibleToUser(true);
        return node;
    }

    @Test
    public void classNamesPickControlsWithRolesAndHints() {
        AccessibilityControl button = core.getControl(node("android.widget.Button", "OK"), true);
        assertTrue(button instanceof ButtonControl);
        // The role's localized name is checked in the test's default locale, where it reads
        // "button".
        assertEquals("button", button.getPrimaryRole().getLocalizedName(service));

        AccessibilityControl toggle = core.getControl(node("android.widget.Switch", "Wi-Fi"), true);
        assertTrue(toggle instanceof SwitchControl);
        assertEquals(ControlRole.Switch, toggle.getPrimaryRole());

        AccessibilityControl field = core.getControl(node("android.widget.EditText", "name"), true);
        assertTrue(field instanceof EditTextControl2);
        // Hints are keyed by input source; only the touch hint is checked.
        assertEquals("Double tap to edit text", field.getAutoUsageHints().get(InputSource.Touch));

        AccessibilityControl list = core.getControl(node("android.widget.ListView", null), true);
        assertTrue(list instanceof ListControl2);
        assertEquals(ControlRole.List, list.getPrimaryRole());

        // A collection of one row is a list; rows and columns make a table.
        AccessibilityNodeInfo row = node("android.support.v7.widget.RecyclerView", null);
        // CollectionInfo.obtain takes rows, columns and a hierarchical flag. One row of 4 columns
        // gives a list, while the 3-by-4 grid below gives a table with the grid role.
        row.setCollectionInfo(CollectionInfo.obtain(1, 4, false));
        assertTrue(core.getControl(row, true) instanceof ListControl2);
        AccessibilityNodeInfo grid = node("android.support.v7.widget.RecyclerView", null);
        grid.setCollectionInfo(CollectionInfo.obtain(3, 4, false));
        AccessibilityControl table = core.getControl(grid, true);
        assertTrue(table instanceof TableControl);
        assertEquals(ControlRole.Grid, table.getPrimaryRole());

        AccessibilityControl slider = core.getControl(node("android.widget.SeekBar", null), true);
        assertTrue(slider instanceof SliderControl);
        // The slider also gets its own touch hint, read the same way as the edit field's.
        assertEquals("Swipe up or down to adjust", slider.getAutoUsageHints().get(InputSource.Touch));

        AccessibilityControl web = core.getControl(node("android.webkit.WebView", null), true);
        assertTrue(web instanceof WebViewControl);
        assertEquals(ControlRole.WebView, web.getPrimaryRole());

        AccessibilityControl tab = core.getControl(node("android.app.ActionBar$Tab", "Home"), true);
        assertTrue(tab instanceof TabControl);
        assertEquals("tab", tab.getPrimaryRole().getLocalizedName(service));
    }

    @Test
    public void expandingANodeRefreshesItsExpandedState() {
        AccessibilityNodeInfo group = node("android.widget.LinearLayout", "Details");
        group.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
        // The cast works because a plain layout with an expand action still gets a node-backed
        // control.
        AccessibilityNodeInfoControl control = (AccessibilityNodeInfoControl) core.getControl(group, true);
        // With only ACTION_EXPAND offered, the control reports collapsed.
        assertEquals("collapsed", control.getExpanded());

        // obtain(group) copies the node, so the new node keeps the source and the text, and only
        // its actions change.
        AccessibilityNodeInfo expanded = AccessibilityNodeInfo.obtain(group);
        expanded.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
        expanded.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE);
        // setNodeInfo replaces the node on the same control. The expanded state is then read from
        // the new actions.
        control.setNodeInfo(expanded);
        assertEquals("expanded", control.getExpanded());
    }

    @Test
    public void emptiedFieldLeavesNoTextOnTheBrailleDisplay() {
        AccessibilityNodeInfo field = node("android.widget.EditText", "draft");
        EditTextControl2 control = (EditTextControl2) core.getControl(field, true);
        control.updateBrailleObjects();
        // Braille object 1 holds the field's text; only that index is checked.
        assertEquals("draft", control.brailleObjects.get(1).getText());

        AccessibilityNodeInfo emptied = AccessibilityNodeInfo.obtain(field);
        emptied.setText("");
        control.setNodeInfo(emptied);
        control.updateBrailleObjects();
        // After the text becomes the empty string, that braille object holds null, not an empty
        // string.
        assertNull(control.brailleObjects.get(1).getText());
    }

    @Test
    public void linkSegmentOpensItsUrl() {
        SpannableString text = new SpannableString("Read the terms now");
        // The span from 9 to 14 covers "terms" (characters 9 to 13). It cuts the text into "Read
        // the ", "terms" and " now", the three segments checked below.
        text.setSpan(new URLSpan("https://example.com/terms"), 9, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AccessibilityControl control = core.getControl(node("android.widget.TextView", text), true);
        assertTrue(control instanceof SpannableTextControl);

        SpannableTextControl spannable = (SpannableTextControl) control;
        assertEquals(3, spannable.getSegments().size());
        TextSegment link = spannable.segments.get(1);
        assertEquals("terms", link.getText());
        assertEquals(ControlRole.Link, link.getRole());

        // Activating the link segment starts an ACTION_VIEW activity whose data is the span's URL.
        link.activate();
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/terms", started.getDataString());
    }
}
