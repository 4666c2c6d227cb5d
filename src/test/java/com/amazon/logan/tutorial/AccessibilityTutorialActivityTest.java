/*
 * Tests the touch tutorial activity while the accessibility service runs, so the service's input
 * service can deliver gestures to it. start() builds the activity from an intent and keeps its
 * controller; shown() ends the lesson's slide-in animation and returns the lesson view that the
 * view animator holds. The tests move between lessons with buttons, showModule, the
 * TutorialIntentStartWith extra and gestures, and they check the lesson type, the instruction text
 * and moduleStringRes. The Knight test swaps the static SystemUtils.deviceType and restores it
 * afterwards.
 */
package com.amazon.logan.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;

import app.dialogs.SystemUtils;
import app.tutorial.DeviceNavigationLesson;
import app.tutorial.IntroductionLesson;
import app.tutorial.MoreGesturesLesson;
import app.tutorial.TextEntryLesson;
import app.tutorial.TutorialLesson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The touch tutorial: lessons shown and spoken in order, its buttons, and gestures moving a lesson on. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTutorialActivityTest {

    private ActivityController<AccessibilityTutorialActivity> controller;

    private AccessibilityTutorialActivity start(Intent intent) {
        controller = Robolectric.buildActivity(AccessibilityTutorialActivity.class, intent).setup();
        return controller.get();
    }

    /** The tutorial takes the screen reader's gestures only while resumed. */
    @After
    public void pause() {
        if (controller != null) {
            controller.pause();
        }
    }

    private static TutorialLesson shown(AccessibilityTutorialActivity tutorial) {
        // The slide-in animation of the lesson ends.
        tutorial.moduleReseter.onAnimationEnd(null);
        shadowOf(Looper.getMainLooper()).idle();
        return (TutorialLesson) tutorial.viewAnimator.getCurrentView();
    }

    private static String text(TutorialLesson lesson) {
        return lesson.instructionsView.getText().toString();
    }

    @Test
    public void lessonsFollowButtonsAndGestures() {
        // The service is created before the tutorial, so gestures have an input service to come
        // from.
        LoganAccessibilityService service = Robolectric.buildService(LoganAccessibilityService.class).create().get();
        // The package is set so the action resolves through this app's manifest, which the next
        // assertion checks.
        Intent intent = new Intent("android.accessibility.BASIC_GESTURES")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(AccessibilityTutorialActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        AccessibilityTutorialActivity tutorial = start(intent);

        TutorialLesson lesson = shown(tutorial);
        assertTrue(lesson instanceof IntroductionLesson);
        assertEquals(tutorial.getString(R.string.accessibility_tutorial_lesson_introduction_text_1), text(lesson));
        // The text shown is the hint spoken again while the user is idle.
        assertEquals(R.string.accessibility_tutorial_lesson_introduction_text_1, tutorial.moduleStringRes);

        // Next moves from the introduction to the text entry lesson, and Back returns to the
        // introduction.
        lesson.nextButton.performClick();
        lesson = shown(tutorial);
        assertTrue(lesson instanceof TextEntryLesson);
        assertEquals(tutorial.getString(R.string.accessibility_tutorial_lesson_text_entry_text_1), text(lesson));
        lesson.backButton.performClick();
        assertTrue(shown(tutorial) instanceof IntroductionLesson);

        // Module 3 is the device navigation lesson.
        tutorial.showModule(3);
        lesson = shown(tutorial);
        assertTrue(lesson instanceof DeviceNavigationLesson);
        // The gesture the lesson asks for, sent by the screen reader, moves it to its next step.
        service.components.inputService.onGesture(15);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tutorial.getString(R.string.accessibility_tutorial_lesson_device_navigation_text_2_1), text(lesson));
        assertEquals(R.string.accessibility_tutorial_lesson_device_navigation_text_2_2, tutorial.moduleStringRes);

        // Skip leaves the tutorial from any lesson.
        lesson.findViewById(R.id.skip_button).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void finishOpensGesturePractice() {
        Robolectric.buildService(LoganAccessibilityService.class).create();
        AccessibilityTutorialActivity tutorial = start(
                new Intent("android.accessibility.BASIC_GESTURES").putExtra("TutorialIntentStartWith", 5));
        TutorialLesson lesson = shown(tutorial);
        assertTrue(lesson.lastLesson);
        lesson.finishButton.performClick();
        assertEquals(GesturePracticeActivity.class.getName(),
                shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void knightTutorialHoldsTheLessonsOfItsList() {
        // deviceType is static, so it is saved and restored in finally to keep the Knight setting
        // from reaching other tests.
        SystemUtils.DeviceType device = SystemUtils.deviceType;
        SystemUtils.deviceType = SystemUtils.DeviceType.Knight;
        try {
            Robolectric.buildService(LoganAccessibilityService.class).create();
            AccessibilityTutorialActivity tutorial = start(new Intent("com.amazon.logan.action.KNIGHT_TUTORIAL_WELCOME")
                    .putExtra("TutorialIntentStartWith", 2));
            // "More gestures" is third in Knight's list and, without table navigation, its last.
            TutorialLesson lesson = shown(tutorial);
            assertTrue(lesson instanceof MoreGesturesLesson);
            assertTrue(lesson.lastLesson);
        } finally {
            SystemUtils.deviceType = device;
        }
    }

    @Test
    public void deviceNavigationTakesItsGesturesInOrder() {
        Robolectric.buildService(LoganAccessibilityService.class).create();
        AccessibilityTutorialActivity tutorial = start(
                new Intent("android.accessibility.BASIC_GESTURES").putExtra("TutorialIntentStartWith", 3));
        TutorialLesson lesson = shown(tutorial);
        // One-finger swipes and double taps are left to the screen reader.
        assertEquals(false, lesson.onStepChanged(4));
        // A gesture out of order is taken but changes nothing.
        assertTrue(lesson.onStepChanged(13));
        // -1 means no new message was set, so the lesson stays on its first step.
        assertEquals(-1, lesson.primaryMessageResId);
        assertTrue(lesson.onStepChanged(15));
        // Gesture 15, the expected one, moves the lesson to its second text.
        assertEquals(R.string.accessibility_tutorial_lesson_device_navigation_text_2_1, lesson.primaryMessageResId);
    }

    @Test
    public void basicNavigationMovesOnWhenItsSwipeIsDone() {
        Robolectric.buildService(LoganAccessibilityService.class).create();
        AccessibilityTutorialActivity tutorial = start(
                new Intent("android.accessibility.BASIC_GESTURES").putExtra("TutorialIntentStartWith", 2));
        TutorialLesson lesson = shown(tutorial);
        assertEquals(tutorial.getString(R.string.accessibility_tutorial_lesson_basic_navigation_text_1), text(lesson));
        // A swipe up before moving between items repeats the step.
        assertEquals(false, lesson.onStepChanged(1));
        // The step change is shown after a delay, so two seconds of main-looper time pass before
        // the text is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(tutorial.getString(R.string.accessibility_tutorial_lesson_basic_navigation_text_1), text(lesson));
        // Step 4 and then step 2 move the lesson to text 2 and then to text 3.
        lesson.onStepChanged(4);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(tutorial.getString(R.string.accessibility_tutorial_lesson_basic_navigation_text_2), text(lesson));
        lesson.onStepChanged(2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(tutorial.getString(R.string.accessibility_tutorial_lesson_basic_navigation_text_3), text(lesson));
    }
}
