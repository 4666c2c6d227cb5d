/*
 * A single test runs the service and the gesture practice activity together. Gestures are sent
 * through the service's input service, and the test checks the description the activity shows. The
 * test then calls the speech callbacks itself to follow the exit gesture through to the activity
 * finishing.
 */
package com.amazon.logan.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;

import app.tutorial.ExitOnSpeechDone;
import app.tutorial.GesturePracticeSpeechCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Gesture practice: each gesture from the screen reader is described; the exit gesture closes it. */
@RunWith(RobolectricTestRunner.class)
public class GesturePracticeActivityTest {

    @Test
    public void describesGesturesAndLeavesOnTheExitGesture() {
        // isResumed is static and keeps its value between tests in the same JVM, so it is reset
        // here before any gesture is sent.
        AccessibilityTutorialActivity.isResumed = false;
        LoganAccessibilityService service = Robolectric.buildService(LoganAccessibilityService.class).create().get();
        GesturePracticeActivity practice = Robolectric.buildActivity(GesturePracticeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GesturePracticeActivity.class)).setup().get();

        // onGesture returns true once the gesture is handled; gesture 4 is described with the
        // swipe-right text.
        assertTrue(service.components.inputService.onGesture(4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(practice.getString(R.string.swipe_right_description), practice.feedbackView.getText().toString());

        // The exit gesture is described; once that speech starts the exit message follows, and the
        // practice closes when it is spoken.
        service.components.inputService.onGesture(38);
        shadowOf(Looper.getMainLooper()).idle();
        // messageIds maps a gesture id to the description the activity shows for it.
        assertEquals(practice.getString(GesturePracticeActivity.messageIds.get(38)), practice.feedbackView.getText().toString());
        // The callbacks are called by the test: onFinished shows the exit message, and
        // ExitOnSpeechDone's onStopped closes the activity.
        GesturePracticeSpeechCallback exit = new GesturePracticeSpeechCallback(practice);
        exit.onFinished();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(practice.getString(R.string.gesture_practice_exit_message), practice.feedbackView.getText().toString());
        new ExitOnSpeechDone(exit).onStopped();
        assertTrue(practice.isFinishing());
    }
}
