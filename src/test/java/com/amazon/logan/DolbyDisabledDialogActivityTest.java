/*
 * Opens DolbyDisabledDialogActivity twice, one for each button, because a press finishes the
 * activity it belongs to. Each time, the AlertDialog2 the activity shows is found through
 * ShadowDialog and its button is clicked through the dialog's controller. After each click the
 * main looper is drained so that anything the click posted runs before isFinishing is checked.
 */
package com.amazon.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dialog.AlertDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Dolby prompt closes through either button; without the HDMI service nothing is changed. */
@RunWith(RobolectricTestRunner.class)
public class DolbyDisabledDialogActivityTest {
    @Test
    public void bothButtonsClose() {
        DolbyDisabledDialogActivity keep = Robolectric.buildActivity(DolbyDisabledDialogActivity.class).setup().get();
        AlertDialog2 dialog = (AlertDialog2) ShadowDialog.getLatestDialog();
        // With nothing else set, the message is the default description string.
        assertEquals(keep.getString(R.string.dolby_disabled_dialog_description_default), dialog.controller.message);
        dialog.controller.negativeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keep.isFinishing());

        DolbyDisabledDialogActivity disable = Robolectric.buildActivity(DolbyDisabledDialogActivity.class).setup().get();
        ((AlertDialog2) ShadowDialog.getLatestDialog()).controller.positiveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(disable.isFinishing());
    }
}
