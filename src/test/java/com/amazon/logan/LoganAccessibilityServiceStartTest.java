/*
 * Builds the service with a ServiceController and drives Android's lifecycle on it: create, which
 * starts the core on the worker thread, then onServiceConnected, then destroy. TTS speaks only
 * after its init listener is told SUCCESS, so each test does that and settles again before
 * checking what was spoken. The first test checks the sign-on and that the BASIC_GESTURES tutorial
 * activity starts on the first connection only. The second checks that destroy speaks the
 * sign-off, that the worker thread ends and that the core is no longer started.
 */
package com.amazon.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import app.speech.AndroidSpeechEngine;

import com.amazon.logan.provider.PreferenceSettings;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Android creates, connects and destroys the service: the core starts on the worker thread and
 * speaks the sign-on, the first connection offers the tutorial once, and the stop speaks the
 * sign-off and ends the worker.
 */
@RunWith(RobolectricTestRunner.class)
public class LoganAccessibilityServiceStartTest {

    /** Lets the worker thread and the main thread (TTS callbacks) run. */
    private static void settle(LoganAccessibilityService service) {
        // Five rounds because work on either looper can post to the other.
        for (int i = 0; i < 5; i++) {
            shadowOf(service.worker.thread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startSpeaksSignOnAndOffersTutorialOnce() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // The user has turned the screen reader on before, so its start is announced.
        new PreferenceSettings(RuntimeEnvironment.getApplication(), Looper.getMainLooper())
                .putBoolean("voiceview_on", true);
        ServiceController<LoganAccessibilityService> controller =
                Robolectric.buildService(LoganAccessibilityService.class);
        LoganAccessibilityService service = controller.create().get();
        settle(service);
        assertTrue(service.components.started);
        AndroidSpeechEngine engine =
                (AndroidSpeechEngine) service.components.speechManager.getDefaultSpeechEngine();
        shadowOf(engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle(service);
        List<String> spoken = shadowOf(engine.tts).getSpokenTextList();
        // The spoken list is the failure message, so a failure shows what was said.
        assertTrue(spoken.toString(), spoken.contains(service.getString(R.string.signon_message)));

        service.onServiceConnected();
        settle(service);
        // The first activity started after the connection must be the tutorial.
        Intent tutorial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.accessibility.BASIC_GESTURES", tutorial.getAction());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Empties the queue of started activities so the check below sees only what the second
        // connection starts.
        while (app.getNextStartedActivity() != null) { }
        service.onServiceConnected();
        settle(service);
        // Other activities may start on the second connection, but none may be the tutorial.
        for (Intent started; (started = app.getNextStartedActivity()) != null; ) {
            assertFalse("android.accessibility.BASIC_GESTURES".equals(started.getAction()));
        }
        // Ends the service at the close of the test, the same way the second test does.
        controller.destroy();
    }

    @Test
    public void stopSpeaksSignOffAndEndsWorker() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ServiceController<LoganAccessibilityService> controller =
                Robolectric.buildService(LoganAccessibilityService.class);
        LoganAccessibilityService service = controller.create().get();
        settle(service);
        AndroidSpeechEngine engine =
                (AndroidSpeechEngine) service.components.speechManager.getDefaultSpeechEngine();
        shadowOf(engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle(service);

        // The stop speaks the sign-off; its start posts the shutdown to the worker, which ends.
        controller.destroy();
        // Checked right after destroy with no settling, so the sign-off reaches TTS before destroy
        // returns.
        assertEquals(service.getString(R.string.signoff_message),
                shadowOf(engine.tts).getLastSpokenText());
        // Waits up to 5 seconds for the real worker thread to end; join returns either way, so
        // isAlive decides the result.
        service.worker.thread.join(5000);
        assertFalse(service.worker.thread.isAlive());
        // The core reads as not started once the shutdown has run.
        assertFalse(service.components.started);
    }
}
