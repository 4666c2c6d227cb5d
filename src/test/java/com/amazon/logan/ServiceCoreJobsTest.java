package com.amazon.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

import app.speech.AndroidSpeechEngine;

import com.amazon.logan.provider.PreferenceSettings;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Events, gestures, keys, engine intents and preference changes reach the core the way Android
 * delivers them: events through the worker and the event processor, gestures through the gesture
 * policy, keys from the main thread, intents through onStartCommand, preferences through the
 * settings provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCoreJobsTest {
    private ServiceController<LoganAccessibilityService> controller;
    private LoganAccessibilityService service;
    private AndroidSpeechEngine engine;

    @Before
    public void setUp() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // The settings store outlives a test (its database helper is a static singleton), so
        // speech feedback is turned on again before each start.
        new PreferenceSettings(RuntimeEnvironment.getApplication(), Looper.getMainLooper())
                .putBoolean("pref_toggle_speech_feedback", true);
        controller = Robolectric.buildService(LoganAccessibilityService.class);
        service = controller.create().get();
        settle();
        engine = (AndroidSpeechEngine) service.components.speechManager.getDefaultSpeechEngine();
        shadowOf(engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // A sign-off that never starts (speech muted or off) leaves the worker running past the
        // stop's bounded wait; end it so it cannot touch the next test's service.
        service.worker.thread.quitSafely();
    }

    /** Lets the worker, the event processor (which holds focus events 100 ms) and the main thread run. */
    private void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(service.worker.thread.getLooper()).idle();
            if (service.components != null && service.components.eventProcessor.looper != null) {
                shadowOf(service.components.eventProcessor.looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void announcementEventIsSpoken() {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setPackageName("com.example");
        event.getText().add("Download complete");
        service.onAccessibilityEvent(event);
        settle();
        assertEquals("Download complete", shadowOf(engine.tts).getLastSpokenText());
    }

    @Test
    public void backGestureOfThePolicyPerformsBack() {
        // Back is performed only once the device's setup is complete.
        Settings.Secure.putInt(service.getContentResolver(), "user_setup_complete", 1);
        assertTrue(service.onGesture(AccessibilityService.GESTURE_SWIPE_LEFT_AND_DOWN));
        settle();
        assertTrue(shadowOf(service).getGlobalActionsPerformed()
                .contains(AccessibilityService.GLOBAL_ACTION_BACK));
        // A gesture outside the policy is left to the system.
        assertFalse(service.onGesture(AccessibilityService.GESTURE_SWIPE_LEFT_AND_RIGHT + 1000));
    }

    @Test
    public void heldKeyMutesSpeechUntilReleased() {
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
        assertTrue(service.components.speechManager.isMuted());
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        settle();
        assertFalse(service.components.speechManager.isMuted());
    }

    @Test
    public void engineIntentThroughStartCommandReachesEngine() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        Intent intent = new Intent("com.amazon.logan.SET_TTS_LANGUAGE")
                .putExtra("language_of_new_voice", "fr");
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));
        settle();
        assertEquals("fr", shadowOf(engine.tts).getCurrentLanguage().getLanguage());
    }

    @Test
    public void turningSpeechOffIsAppliedLive() {
        service.components.preferences.putBoolean("pref_toggle_speech_feedback", false);
        settle();
        assertFalse(service.components.speechFeedbackEnabled);
        assertEquals(service.getString(R.string.speech_off), shadowOf(engine.tts).getLastSpokenText());
    }
}
