/*
 * Builds DeviceEncryptionDialogActivity through its whole setup lifecycle and clicks OK on the
 * latest AlertDialog it shows. It then checks that the activity finishes with RESULT_OK.
 */
package com.amazon.logan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The encryption notice closes with a result only through OK. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEncryptionDialogActivityTest {
    @Test
    public void okClosesWithResult() {
        DeviceEncryptionDialogActivity activity =
                Robolectric.buildActivity(DeviceEncryptionDialogActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before the finish and result are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
