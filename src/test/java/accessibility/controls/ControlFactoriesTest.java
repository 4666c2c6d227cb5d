package accessibility.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import accessibility.tasks.InputSource;
import app.accessibility3.LoganCore;

import com.amazon.logan.LoganAccessibilityService;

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
    private int nextId = 1;

    @Before
    public void setUp() {
        service = StartedService.create();
        core = service.components;
        host = new View(service);
    }

    private AccessibilityNodeInfo node(String className, CharSequence text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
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
        assertEquals("button", button.getPrimaryRole().getLocalizedName(service));

        AccessibilityControl toggle = core.getControl(node("android.widget.Switch", "Wi-Fi"), true);
        assertTrue(toggle instanceof SwitchControl);
        assertEquals(ControlRole.Switch, toggle.getPrimaryRole());

        AccessibilityControl field = core.getControl(node("android.widget.EditText", "name"), true);
        assertTrue(field instanceof EditTextControl2);
        assertEquals("Double tap to edit text", field.getAutoUsageHints().get(InputSource.Touch));
    }

    @Test
    public void linkSegmentOpensItsUrl() {
        SpannableString text = new SpannableString("Read the terms now");
        text.setSpan(new URLSpan("https://example.com/terms"), 9, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AccessibilityControl control = core.getControl(node("android.widget.TextView", text), true);
        assertTrue(control instanceof SpannableTextControl);

        SpannableTextControl spannable = (SpannableTextControl) control;
        assertEquals(3, spannable.getSegments().size());
        TextSegment link = spannable.segments.get(1);
        assertEquals("terms", link.getText());
        assertEquals(ControlRole.Link, link.getRole());

        link.activate();
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/terms", started.getDataString());
    }
}
