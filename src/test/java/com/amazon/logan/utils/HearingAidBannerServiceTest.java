/*
 * Drives HearingAidBannerService through one ServiceController with the connect and
 * final-disconnect actions. withIntent reuses that controller, so both start commands reach the
 * same instance. The main looper clock shows that media watching, seen as a non-null
 * sessionListener, begins 5 s after a connect. A disconnect inside that window drops the pending
 * start, and the service stops itself 5 s after the disconnect. The banner is a toast on the
 * helper handler's own looper, which is idled separately from the main one.
 */
package com.amazon.logan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;

import com.amazon.logan.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The hearing-aid banner service, started by the platform's connect and disconnect actions. */
@RunWith(RobolectricTestRunner.class)
public class HearingAidBannerServiceTest {

    /**
     * Builds an explicit intent: the platform action, aimed at the service class.
     */
    private static Intent action(Context context, String action) {
        return new Intent(action).setClass(context, HearingAidBannerService.class);
    }

    @Test
    public void firstConnectWatchesMediaAndShowsBannerOnPauseLastDisconnectStops() {
        Context context = RuntimeEnvironment.getApplication();
        // The platform starts the service through its manifest filter.
        assertNotNull(context.getPackageManager().resolveService(
                new Intent("com.amazon.logan.settings.FIRST_HEARING_AID_CONNECTED")
                        .setPackage(context.getPackageName()), 0));

        ServiceController<HearingAidBannerService> controller = Robolectric.buildService(
                HearingAidBannerService.class,
                action(context, "com.amazon.logan.settings.FIRST_HEARING_AID_CONNECTED"));
        HearingAidBannerService service = controller.create().startCommand(0, 1).get();

        // Watching starts 5 s after the connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        // At 4.9 s nothing watches yet. A further 0.2 s, 5.1 s in total, sets the listener, which
        // brackets the 5 s delay.
        assertNull(service.sessionListener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(service.sessionListener);

        // A media session that appears now is watched; its pause shows the banner.
        MediaSessionManager sessions =
                (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        MediaController media = new MediaController(context, new MediaSession(context, "player").getSessionToken());
        // Registering the controller with the shadow session manager makes it an active session
        // visible to the listener set above.
        shadowOf(sessions).addController(media);
        shadowOf(media).executeOnPlaybackStateChanged(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PAUSED, 0L, 1f).build());
        shadowOf(Looper.getMainLooper()).idle();
        // The banner handler runs on a looper other than main, so it must be idled on its own. 250
        // ms is enough for the toast to show.
        Looper banner = service.hearingAidHelper.handler.getLooper();
        shadowOf(banner).idleFor(Duration.ofMillis(250));
        assertEquals(context.getString(R.string.asha_banner_text), ShadowToast.getTextOfLatestToast());
        // The toast is still showing after the pause; only the disconnect below cancels it.
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());

        // The last disconnect hides the banner and stops the service.
        controller.withIntent(action(context, "com.amazon.logan.settings.FINAL_HEARING_AID_DISCONNECTED"))
                .startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Main is idled first so the disconnect's work can reach the banner looper, then that
        // looper runs the cancel.
        shadowOf(banner).idle();
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void disconnectWithinFiveSecondsOfConnectNeverWatches() {
        Context context = RuntimeEnvironment.getApplication();
        ServiceController<HearingAidBannerService> controller = Robolectric.buildService(
                HearingAidBannerService.class,
                action(context, "com.amazon.logan.settings.FIRST_HEARING_AID_CONNECTED"));
        HearingAidBannerService service = controller.create().startCommand(0, 1).get();
        // Stops 2 s after the connect, inside the 5 s before watching would start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        controller.withIntent(action(context, "com.amazon.logan.settings.FINAL_HEARING_AID_DISCONNECTED"))
                .startCommand(0, 2);
        // The pending enable is dropped; the disable follows 5 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        // At 4.9 s after the disconnect, 6.9 s after the connect and past the original 5 s start,
        // there is still no listener, so the pending start was dropped.
        assertNull(service.sessionListener);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // At 5.1 s after the disconnect the service has stopped itself, and it never watched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(service.sessionListener);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
