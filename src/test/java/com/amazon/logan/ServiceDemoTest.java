/*
 * Runs the screen reader once from start to end and prints each step with what was spoken, rather
 * than asserting on it. A Robolectric controller creates the service, the test finishes
 * text-to-speech setup by hand and connects it, then builds a five-node screen. It then feeds
 * hover, announcement, gesture and key input through the service's entry points. After each input
 * it runs the service's threads and prints only new utterances. The only assertion is the last
 * one, that the core is stopped once the service is destroyed.
 */
package com.amazon.logan;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.accessibility3.LoganCore;
import app.speech.AndroidSpeechEngine;

import com.amazon.logan.provider.PreferenceSettings;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command of the README: starts the screen reader the way Android does, puts a small
 * screen in front of it, delivers what Android would and prints what the service speaks.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDemoTest {
    private LoganAccessibilityService service;
    private AndroidSpeechEngine engine;
    /**
     * Index of the first utterance not yet printed; print advances it, so each step shows only
     * what that step caused.
     */
    private int printed;

    private void settle() {
        // Five passes, so work one thread posts to another is run on a later pass; the main looper
        // moves on 500 ms in all.
        for (int i = 0; i < 5; i++) {
            // The isAlive checks skip threads that have already ended.
            if (service.worker.thread.isAlive()) {
                shadowOf(service.worker.thread.getLooper()).idle();
            }
            if (service.components != null && service.components.eventProcessor.isAlive()) {
                shadowOf(service.components.eventProcessor.looper).idle();
            }
            // Speech and feedback are posted with short delays, as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void step(String what) {
        settle();
        print(what);
    }

    private void print(String what) {
        System.out.println("== " + what);
        // Before the engine is fetched, only the heading is printed.
        if (engine == null) {
            return;
        }
        List<String> spoken = shadowOf(engine.tts).getSpokenTextList();
        for (; printed < spoken.size(); printed++) {
            System.out.println("   spoken: " + spoken.get(printed));
        }
    }

    /**
     * Each node gets its own View as source, with the id as its virtual id, so the nodes stay
     * distinct.
     */
    private AccessibilityNodeInfo node(String className, String text, int id) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setSource(new View(service), id);
        node.setClassName(className);
        node.setPackageName("com.example");
        node.setText(text);
        node.setEnabled(true);
        node.setVisibleToUser(true);
        node.setFocusable(true);
        return node;
    }

    @Test
    public void demo() {
        // Without this, the shadow would treat the default locale as unavailable.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        PreferenceSettings settings =
                new PreferenceSettings(RuntimeEnvironment.getApplication(), Looper.getMainLooper());
        settings.putBoolean("voiceview_on", true);
        settings.putBoolean("pref_toggle_speech_feedback", true);
        // The back gesture later takes effect only once setup is marked complete.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "user_setup_complete", 1);

        ServiceController<LoganAccessibilityService> controller =
                Robolectric.buildService(LoganAccessibilityService.class);
        service = controller.create().get();
        settle();
        LoganCore core = service.components;
        engine = (AndroidSpeechEngine) core.speechManager.getDefaultSpeechEngine();
        // The shadow does not report init by itself; calling onInit with SUCCESS completes the
        // engine's setup.
        shadowOf(engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        step("service created, text-to-speech ready");

        // create() ran only onCreate, so the connection callback is called directly.
        service.onServiceConnected();
        step("service connected");
        // Drains and prints every activity the service started while connecting; the loop ends
        // when none are left.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null; ) {
            System.out.println("   started: " + started);
        }

        AccessibilityNodeInfo button = node("android.widget.Button", "OK", 1);
        button.setClickable(true);
        AccessibilityNodeInfo checkBox = node("android.widget.CheckBox", "Remember me", 2);
        checkBox.setCheckable(true);
        checkBox.setChecked(true);
        checkBox.setClickable(true);
        AccessibilityNodeInfo textField = node("android.widget.EditText", "Name", 3);
        textField.setEditable(true);
        AccessibilityNodeInfo list = node("android.widget.ListView", null, 4);
        list.setContentDescription("Fruits");
        // A list with 3 rows, 1 column, not hierarchical.
        list.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(3, 1, false));
        list.setScrollable(true);
        AccessibilityNodeInfo screen = node("android.widget.FrameLayout", null, 5);
        for (AccessibilityNodeInfo info : new AccessibilityNodeInfo[] {button, checkBox, textField, list}) {
            shadowOf(screen).addChild(info);
        }
        shadowOf(service).setRootInActiveWindow(screen);
        // Sealing comes after every child was added, because a sealed node's setters and addChild
        // throw.
        for (AccessibilityNodeInfo info : new AccessibilityNodeInfo[] {screen, button, checkBox, textField, list}) {
            // Nodes from the system arrive sealed.
            ReflectionHelpers.callInstanceMethod(info, "setSealed",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
        }
        // One hover per control, each followed by its own step, so every control's speech is
        // printed under its own heading.
        for (AccessibilityNodeInfo info : new AccessibilityNodeInfo[] {button, checkBox, textField, list}) {
            // Touch exploration: the finger enters the view.
            AccessibilityEvent hover = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            hover.setPackageName("com.example");
            shadowOf(hover).setSourceNode(info);
            service.onAccessibilityEvent(hover);
            step("touch on " + info.getClassName());
        }

        AccessibilityEvent announcement = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        announcement.setPackageName("com.example");
        announcement.getText().add("Saved");
        service.onAccessibilityEvent(announcement);
        step("announcement event");

        service.onGesture(AccessibilityService.GESTURE_SWIPE_LEFT_AND_DOWN);
        step("back gesture");
        // Shows whether the gesture led to a back action.
        System.out.println("   global actions: " + shadowOf(service).getGlobalActionsPerformed());

        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        step("key pressed");

        // After destroy, the worker is given up to 5 s to end; an interrupt is kept as the
        // thread's interrupt flag.
        controller.destroy();
        try {
            service.worker.thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Only print is called here, not step, so no looper is run after the service is gone.
        print("service destroyed");
        assertFalse(service.components.started);
    }
}
