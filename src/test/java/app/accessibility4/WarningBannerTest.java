/*
 * Fakes a Fire tablet by setting the static SystemUtils.deviceType before the service is built,
 * then creates and connects the service and drains its worker and the main looper so the banner
 * exists. One test checks the hint text and that the banner view is attached to a window; the
 * other drives the speech playback state and checks the pulse animator. The device type is saved
 * first and restored after each test, since it is static and would otherwise reach later tests.
 */
package app.accessibility4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.widget.TextView;

import app.dialogs.SystemUtils;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.speech.SpeechManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The "turn the screen reader off" hint on a Fire tablet, shown when the service connects. */
@RunWith(RobolectricTestRunner.class)
public class WarningBannerTest {
    private SystemUtils.DeviceType savedType;
    private LoganAccessibilityService service;
    private Looper worker;

    @Before
    public void connectOnTablet() {
        savedType = SystemUtils.deviceType;
        SystemUtils.deviceType = SystemUtils.DeviceType.FireTablet;
        service = Robolectric.buildService(LoganAccessibilityService.class).create().get();
        worker = service.worker.thread.getLooper();
        // Lets the worker finish the work posted on creation before onServiceConnected runs.
        shadowOf(worker).idle();
        service.onServiceConnected();
        shadowOf(worker).idle();
        // Both loopers are drained so work posted during the connection has run before a test
        // reads the banner.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreDeviceType() {
        SystemUtils.deviceType = savedType;
    }

    @Test
    public void hintShowsWhileScreenReaderRuns() {
        WarningBanner banner = service.components.warningBanner;
        assertNotNull(banner.bannerView);
        TextView hint = banner.bannerView.findViewById(R.id.turnOffVoiceViewHint);
        // No accessibility shortcut is set, so the hint points to the settings.
        assertEquals(service.getString(R.string.voiceview_hint_banner_settings), hint.getText().toString());
        assertEquals(hint.getText().toString(), banner.hintText);
        assertTrue(banner.bannerView.isAttachedToWindow());
    }

    @Test
    public void pulsesWhileSpeakingAndSettlesWhenIdle() {
        WarningBanner banner = service.components.warningBanner;
        banner.onStateChanged(SpeechManager.PlaybackState2.Speaking);
        // Advances the worker's clock by 60 ms so what the state change posts there can run.
        shadowOf(worker).idleFor(Duration.ofMillis(60));
        assertTrue(banner.bannerVisible);
        // While speaking the animator repeats forever, reversing on each pass, which gives the
        // pulse.
        assertEquals(ValueAnimator.INFINITE, shadowOf(banner.bannerAnimator).getActualRepeatCount());
        assertEquals(ValueAnimator.REVERSE, banner.bannerAnimator.getRepeatMode());

        banner.onStateChanged(SpeechManager.PlaybackState2.Idle);
        shadowOf(worker).idleFor(Duration.ofMillis(60));
        // After Idle the repeat count is 0, so the animation ends after its current pass instead
        // of looping.
        assertEquals(0, shadowOf(banner.bannerAnimator).getActualRepeatCount());
    }
}
