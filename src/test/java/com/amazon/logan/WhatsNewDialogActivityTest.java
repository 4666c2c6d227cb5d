/*
 * Checks each button of the what's-new dialog and confirms that every button finishes the
 * activity. The neutral button starts the update summary activity by class. The negative button
 * starts the basic gestures action. The positive button starts nothing.
 */
package com.amazon.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import dialog.AlertDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** After an update, the what's-new dialog leads to the summary, the tutorial, or nowhere. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewDialogActivityTest {
    /**
     * Builds a fresh activity for each click, since the click finishes it; which selects neutral
     * for 0, negative for 1 and positive for any other value. Idling the main looper lets the
     * posted click handler run before isFinishing is checked.
     */
    private WhatsNewDialogActivity clickAndGet(int which) {
        WhatsNewDialogActivity activity = Robolectric.buildActivity(WhatsNewDialogActivity.class).setup().get();
        AlertDialog2 dialog = (AlertDialog2) ShadowDialog.getLatestDialog();
        View button = which == 0 ? dialog.controller.neutralButton
                : which == 1 ? dialog.controller.negativeButton : dialog.controller.positiveButton;
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void summaryTutorialOrClose() {
        assertEquals(UpdateSummaryActivity.class.getName(),
                shadowOf(clickAndGet(0)).getNextStartedActivity().getComponent().getClassName());
        assertEquals("android.accessibility.BASIC_GESTURES",
                shadowOf(clickAndGet(1)).getNextStartedActivity().getAction());
        assertNull(shadowOf(clickAndGet(2)).getNextStartedActivity());
    }
}
