/*
 * Stores text_banner_on as true and creates the screen reader service, then opens
 * TextBannerTutorialActivity with an explicit intent and answers its AlertDialog. Every outcome
 * finishes the activity. Only the turn-off button, or leaving the dialog open for about two
 * minutes, starts AccessibilityToggleService with the toggle action. Started services are cleared
 * after setup, so any service started by the creation itself is not counted.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.utils.AccessibilityToggleService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The text banner tutorial, opened on the banner's first enable while the screen reader runs. */
@RunWith(RobolectricTestRunner.class)
public class TextBannerTutorialActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bannerOnWithScreenReaderRunning() {
        new PreferenceSettings(app, Looper.getMainLooper()).putBoolean("text_banner_on", true);
        Robolectric.buildService(LoganAccessibilityService.class).create();
        shadowOf(app).clearStartedServices();
    }

    private TextBannerTutorialActivity open() {
        Intent intent = new Intent(app, TextBannerTutorialActivity.class);
        // setup takes the activity through create, start and resume, by which point its dialog is
        // showing.
        return Robolectric.buildActivity(TextBannerTutorialActivity.class, intent).setup().get();
    }

    private void press(int button) {
        // Takes the dialog shown last, which after the second open in a test is the new activity's
        // one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Click handlers can post to the main looper, so it is drained before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okKeepsTheBannerTurnOffTogglesItOff() {
        TextBannerTutorialActivity activity = open();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The OK button starts no service, so the banner stays on.
        assertNull(shadowOf(app).getNextStartedService());

        activity = open();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        Intent toggle = shadowOf(app).getNextStartedService();
        assertEquals("com.amazon.logan.settings.TOGGLE_TEXT_BANNER_ON_OFF", toggle.getAction());
        assertEquals(AccessibilityToggleService.class.getName(), toggle.getComponent().getClassName());
    }

    @Test
    public void leftOpenTwoMinutesTurnsTheBannerOff() {
        TextBannerTutorialActivity activity = open();
        // At 119 seconds nothing has been started; two more seconds, 121 in all, pass the
        // two-minute timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertEquals("com.amazon.logan.settings.TOGGLE_TEXT_BANNER_ON_OFF",
                shadowOf(app).getNextStartedService().getAction());
    }
}
