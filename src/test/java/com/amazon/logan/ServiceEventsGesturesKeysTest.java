package com.amazon.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accessibility.controls.StartedService;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.accessibility3.ActionStateMachine;
import app.accessibility3.LoganCore;
import app.accessibility3.SoundAlertPlayer;
import app.speech.AndroidSpeechEngine;

import com.amazon.logan.controls.AccessibilityNodeInfoControl;
import com.amazon.logan.provider.PreferenceSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * A small screen (a button, a check box, a text field) in front of the started service; events,
 * gestures and keys go in through the service's own entry points, and what it speaks is read back
 * from the TextToSpeech shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsGesturesKeysTest {
    private LoganAccessibilityService service;
    private LoganCore core;
    private AndroidSpeechEngine engine;
    private View host;
    private AccessibilityNodeInfo root, button, check, edit;
    private int heard;

    @Before
    public void setUp() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        new PreferenceSettings(RuntimeEnvironment.getApplication(), Looper.getMainLooper())
                .putBoolean("pref_toggle_speech_feedback", true);
        service = StartedService.create();
        core = service.components;
        engine = (AndroidSpeechEngine) core.speechManager.getDefaultSpeechEngine();
        shadowOf(engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        spoken();
        host = new View(service);
        root = node("android.widget.FrameLayout", null, 1);
        button = node("android.widget.Button", "OK", 2);
        button.setClickable(true);
        check = node("android.widget.CheckBox", "Remember me", 3);
        check.setCheckable(true);
        // The app gives the state as styled text.
        check.setStateDescription(new SpannableString(service.getString(R.string.unchecked)));
        edit = node("android.widget.EditText", "ab", 4);
        edit.setEditable(true);
        edit.setFocused(true);
        for (AccessibilityNodeInfo child : new AccessibilityNodeInfo[] {button, check, edit}) {
            shadowOf(root).addChild(child);
        }
        seal(root, button, check, edit);
        shadowOf(service).setRootInActiveWindow(root);
        // Connected, the service puts the cursor on the first control of the active window.
        service.onServiceConnected();
        assertEquals("[OK, button]", spoken().toString());
    }

    @After
    public void tearDown() {
        service.onDestroy();
        service.worker.thread.quitSafely();
    }

    /** Lets every thread of the service run, 300 ms on. */
    private void settle() {
        for (int i = 0; i < 5; i++) {
            runWorkers();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        }
    }

    /**
     * Runs the worker, the event processor, the context presenter and the other handler threads,
     * but not the main thread, where the engine reports the end of an utterance.
     */
    private static void runWorkers() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Android answers the service's focus action with a focused event for that node. */
    private void confirmFocus() {
        ActionStateMachine tracker = core.focusTracker;
        if (tracker.state == 2 && tracker.currentNode instanceof AccessibilityNodeInfoControl) {
            service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED,
                    ((AccessibilityNodeInfoControl) tracker.currentNode).getNodeInfo()));
        }
    }

    /**
     * What was spoken since the last call; the engine shadow lets each utterance start and end on
     * the main thread. Usage hints follow 1.5 s after a control, later than this waits.
     */
    private List<String> spoken() {
        settle();
        // Until no focus action waits for the system's answer.
        for (int i = 0; i < 20 && core.focusTracker.state == 2; i++) {
            confirmFocus();
            settle();
        }
        List<String> all = shadowOf(engine.tts).getSpokenTextList();
        List<String> recent = new ArrayList<>(all.subList(heard, all.size()));
        heard = all.size();
        return recent;
    }

    /** Nodes from the system arrive sealed. */
    private static void seal(AccessibilityNodeInfo... nodes) {
        for (AccessibilityNodeInfo n : nodes) {
            ReflectionHelpers.callInstanceMethod(n, "setSealed",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
        }
    }

    private AccessibilityNodeInfo node(String className, String text, int id) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setSource(host, id);
        node.setClassName(className);
        node.setPackageName("com.example");
        node.setText(text);
        node.setEnabled(true);
        node.setVisibleToUser(true);
        node.setFocusable(true);
        return node;
    }

    private AccessibilityEvent event(int type, AccessibilityNodeInfo source) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName("com.example");
        if (source != null) {
            shadowOf(event).setSourceNode(source);
        }
        return event;
    }

    /** The text field's text changes, as the keyboard changes it. */
    private List<String> textChanged(String before, String after, int from, int removed, int added) {
        AccessibilityEvent typed = event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, edit);
        typed.setBeforeText(before);
        typed.getText().add(after);
        typed.setFromIndex(from);
        typed.setRemovedCount(removed);
        typed.setAddedCount(added);
        service.onAccessibilityEvent(typed);
        return spoken();
    }

    private List<String> gesture(int gesture) {
        assertTrue(service.onGesture(gesture));
        return spoken();
    }

    @Test
    public void eventsAreSpokenAsTheRulesSay() {
        // A new window gets the cursor on its first control.
        AccessibilityNodeInfo dialog = node("android.widget.FrameLayout", null, 5);
        AccessibilityNodeInfo cancel = node("android.widget.Button", "Cancel", 6);
        shadowOf(dialog).addChild(cancel);
        seal(dialog, cancel);
        shadowOf(service).setRootInActiveWindow(dialog);
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, dialog));
        assertEquals("[Cancel, button]", spoken().toString());

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, check));
        assertEquals("[Remember me, check box, Not checked]", spoken().toString());

        AccessibilityEvent notification = event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, null);
        notification.getText().add("New message");
        service.onAccessibilityEvent(notification);
        assertEquals("[New message]", spoken().toString());

        // Plugging in a wall charger is spoken.
        service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals("[Charging, battery at 50 percent]", spoken().toString());

        // Input focus moves the cursor, which speaks the text field.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_FOCUSED, edit));
        assertTrue(spoken().contains("edit text"));

        // Typing "c" after "ab" echoes the new character.
        assertEquals("[c]", textChanged("ab", "abc", 2, 0, 1).toString());
        // The keyboard replacing "teh" with "the" speaks the old word replaced with the new.
        assertEquals("[teh replaced with the]", textChanged("teh", "the", 0, 3, 3).toString());

        // A scroll to item 5 of 10 plays the scroll sound half an octave up (rate 1.5), unspoken.
        AccessibilityEvent scrolled = event(AccessibilityEvent.TYPE_VIEW_SCROLLED, root);
        scrolled.setFromIndex(1);
        scrolled.setToIndex(5);
        scrolled.setItemCount(10);
        service.onAccessibilityEvent(scrolled);
        assertEquals("[]", spoken().toString());
        List<ShadowSoundPool.Playback> played =
                ReflectionHelpers.getField(shadowOf(core.soundAlertPlayer.soundPool), "playedSounds");
        assertEquals(1.5F, played.get(played.size() - 1).rate, 0.001F);
    }

    @Test
    public void gesturesMoveByControlAndByGranularityAndTellWhereAmI() {
        assertEquals("[Remember me, check box, Not checked]", gesture(4).toString());
        assertEquals("[OK, button]", gesture(3).toString());
        assertEquals("[Words]", gesture(8).toString());
        assertEquals("[OK]", gesture(2).toString());
        assertEquals("[Remember]", gesture(2).toString());
        assertEquals("[OK]", gesture(1).toString());
        assertEquals("[OK, button]", gesture(22).toString());
    }

    @Test
    public void readingFromTopPausesAndResumesAndCurtainToggles() {
        // A touch pauses the reading; the pause/resume gesture keeps it paused, a second resumes.
        assertTrue(service.onGesture(16));
        runWorkers();
        assertEquals("OK", shadowOf(engine.tts).getLastSpokenText());
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_TOUCH_INTERACTION_START, null));
        runWorkers();
        assertTrue(service.onGesture(19));
        runWorkers();
        assertTrue(core.speechManager.isPaused());
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_TOUCH_INTERACTION_START, null));
        runWorkers();
        List<String> read = gesture(19);
        assertTrue(read.toString(), read.containsAll(List.of("Remember me", "ab")));

        assertEquals("[" + service.getString(R.string.screen_curtain_enabled) + "]", gesture(24).toString());
        assertTrue(core.accessibilityOverlay.shown);
        assertEquals("[" + service.getString(R.string.screen_curtain_disabled) + "]", gesture(24).toString());
        assertFalse(core.accessibilityOverlay.shown);
    }

    @Test
    public void anyKeyStopsReading() {
        assertTrue(service.onGesture(16));
        runWorkers();
        assertEquals("OK", shadowOf(engine.tts).getLastSpokenText());
        assertTrue(core.scriptManager.environment.isContinuousReading());
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        settle();
        assertFalse(core.scriptManager.environment.isContinuousReading());
        assertFalse(core.speechManager.isSpeaking());
    }

    @Test
    public void preferenceChangesApplyLive() {
        PreferenceSettings prefs = core.preferences;
        String[] keys = {"pref_verbosity", "pref_speech_volume", "pref_reading_speed",
                "pref_soundback_volume", "pref_identify_caps", "pref_key_echo", "pref_punctuation_level",
                "pref_mute_speech_gesture", "pref_toggle_speech_feedback"};
        List<String> before = new ArrayList<>();
        for (String key : keys) {
            before.add(prefs.getString(key));
        }
        prefs.putInt("pref_speech_volume", 50);
        prefs.putInt("pref_reading_speed", 150);
        prefs.putInt("pref_soundback_volume", 40);
        prefs.putInt("pref_punctuation_level", 3);
        // Verbosity without the role: the check box is read without "check box".
        prefs.putString("pref_verbosity", "[{\"title\":\"label\",\"checked\":true,\"order\":1},"
                + "{\"title\":\"role\",\"checked\":false,\"order\":2},"
                + "{\"title\":\"state\",\"checked\":true,\"order\":3}]");
        spoken();
        // Read with the new verbosity, volume and speed.
        assertEquals("[Remember me, Not checked]", gesture(4).toString());
        assertEquals(0.5F, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001F);
        assertEquals(1.5F, engine.rate, 0.001F);
        assertEquals(0.4F, SoundAlertPlayer.volume, 0.001F);
        assertEquals(3, core.speechManager.getPunctuationProcessor().punctuationLevel);

        // Capitals said as words; then key echo off.
        prefs.putInt("pref_identify_caps", 2);
        spoken();
        assertEquals("[" + service.getString(R.string.identify_caps, "C") + "]", textChanged("ab", "abC", 2, 0, 1).toString());
        prefs.putInt("pref_key_echo", 0);
        spoken();
        assertEquals("[]", textChanged("ab", "abd", 2, 0, 1).toString());

        // The service's feedback switch mutes speech after saying so, and unmutes.
        prefs.putInt("com.amazon.logan.feedback.disabled", 1);
        assertEquals("[" + service.getString(R.string.mute_on) + "]", spoken().toString());
        assertTrue(core.speechManager.isMuted());
        prefs.putInt("com.amazon.logan.feedback.disabled", 0);
        assertEquals("[" + service.getString(R.string.mute_off) + "]", spoken().toString());
        assertFalse(core.speechManager.isMuted());

        // With the mute gesture allowed, its gesture turns speech off and back on.
        prefs.putBoolean("pref_mute_speech_gesture", true);
        assertEquals("[" + service.getString(R.string.speech_off) + "]", gesture(23).toString());
        assertEquals("[" + service.getString(R.string.speech_on) + "]", gesture(23).toString());

        // The settings store outlives the test.
        for (int i = 0; i < keys.length; i++) {
            if (before.get(i) != null) {
                prefs.putString(keys[i], before.get(i));
            } else {
                service.getContentResolver().delete(PreferenceSettings.prefsUri, "key=?", new String[] {keys[i]});
            }
        }
        settle();
    }
}
