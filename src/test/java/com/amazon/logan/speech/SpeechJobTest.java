/*
 * Robolectric tests that build the accessibility service, finish its TTS setup by hand, then drive
 * the speech manager and check the text the shadow TTS records. setUp creates the service, settles
 * both loopers, takes the core, speech manager and default engine, and calls the engine's init
 * listener with SUCCESS. Each test calls into the manager or a navigation handler and then runs
 * settle(), so work posted to the worker thread and to the main looper has run before any
 * assertion on spoken text or on PlaybackState2. tearDown destroys the service.
 */
package com.amazon.logan.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import app.accessibility2.NavigationEventHandler;
import app.accessibility3.LoganCore;
import app.speech.AndroidSpeechEngine;

import com.amazon.logan.LoganAccessibilityService;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The service's speech: a focused control goes through the verbosity rules to the TTS; speech can
 * be paused, resumed, stopped and muted; punctuation and caps settings change what is said.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechJobTest {
    /**
     * Kept so tearDown can destroy the same service instance that setUp created.
     */
    private ServiceController<LoganAccessibilityService> controller;
    private LoganAccessibilityService service;
    private LoganCore core;
    private SpeechManager speech;
    private AndroidSpeechEngine engine;

    @Before
    public void setUp() {
        // The default locale must be available on the shadow TTS before the service builds its
        // engine, so the engine finds a language it can use.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        controller = Robolectric.buildService(LoganAccessibilityService.class);
        service = controller.create().get();
        settle();
        core = service.components;
        speech = core.speechManager;
        engine = (AndroidSpeechEngine) speech.getDefaultSpeechEngine();
        // The test completes the TTS setup itself by calling the listener the engine registered,
        // and then settles whatever that call posts.
        shadowOf(engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Lets the TTS callbacks (main thread) and the speech manager (worker thread) run. */
    private void settle() {
        // Work on one looper can post to the other, such as a worker step posting a TTS callback
        // to the main thread and back, so ten alternating rounds let such chains finish.
        for (int i = 0; i < 10; i++) {
            shadowOf(service.worker.thread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last worker pass runs anything the main looper posted during the final round.
        shadowOf(service.worker.thread.getLooper()).idle();
    }

    private List<String> spoken() {
        return shadowOf(engine.tts).getSpokenTextList();
    }

    private AccessibilityNodeInfo button(String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setSource(new View(service), 7);
        node.setClassName("android.widget.Button");
        node.setText(text);
        node.setEnabled(true);
        node.setClickable(true);
        node.setVisibleToUser(true);
        return node;
    }

    @Test
    public void focusedControlIsSpokenInTheOrderTheVerbosityPreferenceSets() {
        NavigationEventHandler handler = core.getScriptManager().getCurrentEnvironment();
        // Role is ordered first and label second, so the button yields two spoken items with the
        // label "Play" at index 1.
        core.verbosityController.loadVerbosity("[{\"title\":\"role\",\"checked\":true,\"order\":1},"
                + "{\"title\":\"label\",\"checked\":true,\"order\":2}]");
        handler.speakControl(core.getControl(button("Play"), true));
        settle();
        List<String> said = spoken();
        // Passing the list as the message shows everything spoken if the count is wrong.
        assertEquals(said.toString(), 2, said.size());
        assertEquals("Play", said.get(1));

        shadowOf(engine.tts).clearLastSpokenText();
        // With role unchecked and label first, the last item spoken for the new button is its
        // label.
        core.verbosityController.loadVerbosity("[{\"title\":\"label\",\"checked\":true,\"order\":1},"
                + "{\"title\":\"role\",\"checked\":false,\"order\":2}]");
        handler.speakControl(core.getControl(button("Stop"), true));
        settle();
        said = spoken();
        assertEquals("Stop", said.get(said.size() - 1));
        // After the queue has been spoken, the manager is back in Idle.
        assertEquals(SpeechManager.PlaybackState2.Idle, speech.state);
    }

    @Test
    public void speechPausesAtTheLastMarkResumesStopsAndMutes() {
        // The é takes two bytes in UTF-8, so character and byte offsets differ after it.
        speech.speak("H\u00e9llo world");
        // Only the start task runs here, so the utterance is still speaking when the progress
        // range is reported.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the TTS starts the utterance
        settleWorker();
        assertTrue(speech.isSpeaking());
        // The TTS reports the word "world" at chars 6..11; the manager keeps its UTF-8 offset, 7.
        String id = String.valueOf(speech.currentUtterance.id);
        engine.progressListener.onRangeStart(id, 6, 11, 0);

        speech.pauseSpeech(Utterance.Source.Default);
        settle();
        assertTrue(speech.isPaused());

        shadowOf(engine.tts).clearLastSpokenText();
        // resumeSpeech returns true and speaks again from the kept mark, so only the word "world"
        // is said.
        assertTrue(speech.resumeSpeech());
        settle();
        assertEquals("world", shadowOf(engine.tts).getLastSpokenText());
        assertEquals(SpeechManager.PlaybackState2.Idle, speech.state);

        // Stopping drops the queue; its listeners hear onStopped and nothing more is spoken.
        final boolean[] dropped = new boolean[1];
        speech.addText("first");
        speech.addText("second", new Utterance.Listener() {
            @Override
            public void onStopped() {
                dropped[0] = true;
            }
        });
        // Stop comes right after speak, before any looper runs, so the queued text never reaches
        // the TTS.
        speech.speak();
        speech.stop();
        settle();
        assertTrue(dropped[0]);
        assertFalse(spoken().contains("second"));
        assertEquals(SpeechManager.PlaybackState2.Idle, speech.state);

        // Muted speech is dropped; what only the user may interrupt stays queued, unspoken.
        Utterance kept = new Utterance("kept");
        kept.setInterruptibility(Utterance.Interruptibility.INTERRUPTIBLE_BY_USER);
        speech.addUtterance(kept);
        speech.mute(true);
        settle();
        assertTrue(speech.isMuted());
        assertFalse(spoken().contains("kept"));
        // speak returns false while muted, and nothing is passed on to the TTS.
        assertFalse(speech.speak("hidden"));
        settle();
        assertFalse(spoken().contains("hidden"));
        speech.mute(false);
        settle();
        assertFalse(speech.isMuted());
    }

    @Test
    public void punctuationLevelAndCapsModeChangeWhatIsSaid() {
        // At level 3 punctuation is named aloud, so "a,b" becomes "a comma, b".
        core.preferences.putInt("pref_punctuation_level", 3);
        core.applyPunctuationLevel(core.preferences);
        speech.speak("a,b");
        settle();
        assertEquals("a comma, b", shadowOf(engine.tts).getLastSpokenText());

        // At level 1 the same text is passed through unchanged.
        core.preferences.putInt("pref_punctuation_level", 1);
        core.applyPunctuationLevel(core.preferences);
        speech.speak("a,b");
        settle();
        assertEquals("a,b", shadowOf(engine.tts).getLastSpokenText());

        // A single capital letter: named as a capital, then, after a pause, its phonetic name.
        speech.setIdentifyCapsMode(2);
        speech.addText("A");
        speech.speak();
        settle();
        assertEquals("capital A", shadowOf(engine.tts).getLastSpokenText());
        // Moving the worker clock forward by 600 ms lets the delayed phonetic name run after the
        // capital is announced.
        shadowOf(service.worker.thread.getLooper()).idleFor(Duration.ofMillis(600));
        settle();
        assertEquals("alpha", shadowOf(engine.tts).getLastSpokenText());
    }

    /**
     * Runs only the worker looper, leaving the main looper's queued TTS callbacks pending.
     */
    private void settleWorker() {
        shadowOf(service.worker.thread.getLooper()).idle();
    }
}
