/*
 * One test builds the TV touch hints dialog and fills an accessibility node from the
 * basicNavigation view. It checks that the node's extras hold the touch usage hint under the key
 * the test reads, then clicks the view and expects the dialog to finish.
 */
package com.amazon.logan.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.amazon.logan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The TV touch hints dialog: each hint carries the touch usage hint, and a click closes it. */
@RunWith(RobolectricTestRunner.class)
public class FireTVTouchExperienceDialogTest {

    @Test
    public void showsHintsAndClosesOnClick() {
        FireTVTouchExperienceDialog dialog = Robolectric.buildActivity(FireTVTouchExperienceDialog.class,
                new Intent(RuntimeEnvironment.getApplication(), FireTVTouchExperienceDialog.class)).setup().get();
        View hint = dialog.findViewById(R.id.basicNavigation);
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        // The view fills the node itself, so the extra is present only if the view or its delegate
        // adds it.
        hint.onInitializeAccessibilityNodeInfo(info);
        assertEquals(dialog.getString(R.string.tv_touch_hint),
                info.getExtras().getString("com.amazon.accessibility.usageHint.touch"));
        assertTrue(hint.performClick());
        assertTrue(dialog.isFinishing());
    }
}
