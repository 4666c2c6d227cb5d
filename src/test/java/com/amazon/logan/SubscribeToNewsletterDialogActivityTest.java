/*
 * Checks that the newsletter dialog activity resolves from its action and that every way out of
 * the dialog finishes it. The negative button starts a view intent for the sign-up URL and then
 * finishes. The positive button and Back finish without starting anything. The start helper
 * resolves and launches the activity; each test then clicks and idles the main looper so the
 * posted click handlers have run before the asserts.
 */
package com.amazon.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import dialog.AlertDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The newsletter invite, started by its action, opens the sign-up page or just closes. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeToNewsletterDialogActivityTest {
    private static final String ACTION = "com.amazon.logan.action.SUBSCRIBE_TO_NEWSLETTER_DIALOG";

    private SubscribeToNewsletterDialogActivity start() {
        Intent intent = new Intent(ACTION);
        // Resolving through the package manager first proves the manifest maps the action to this
        // activity, not just that the class can be built directly.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(SubscribeToNewsletterDialogActivity.class.getName(), info.activityInfo.name);
        ActivityController<SubscribeToNewsletterDialogActivity> controller =
                Robolectric.buildActivity(SubscribeToNewsletterDialogActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void websiteButtonOpensTheSignUpPage() {
        SubscribeToNewsletterDialogActivity activity = start();
        AlertDialog2 dialog = (AlertDialog2) ShadowDialog.getLatestDialog();
        // The website entry is wired to the negative button, so checking its label guards against
        // the two buttons being swapped.
        assertEquals(activity.getString(R.string.launch_subscribe_to_newsletter_website_button),
                dialog.controller.negativeButton.getText().toString());

        dialog.controller.negativeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getString(R.string.newsletter_subscription_url), opened.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOnlyCloses() {
        SubscribeToNewsletterDialogActivity activity = start();
        AlertDialog2 dialog = (AlertDialog2) ShadowDialog.getLatestDialog();

        // Here the positive button is the cancel choice; the null next started activity shows it
        // opens nothing.
        dialog.controller.positiveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        // Back cancels the dialog and closes the unseen activity behind it.
        SubscribeToNewsletterDialogActivity backed = start();
        // A fresh activity is started for the Back check because the first one is already
        // finishing.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backed.isFinishing());
    }
}
