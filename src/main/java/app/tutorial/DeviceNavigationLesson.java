/*
 * A device-navigation lesson driven by a small state machine kept in the static lessonStep, which
 * onShown resets to -1. The expected step moves the state along -1, 0, 1, 3, 4, 5: step 15, then
 * 13, 12, 9, and finally one of 5205, 26 or 30. Each move sets the primary and secondary message
 * ids. In state 5, each recognized step shows a matching instruction through showInstructions.
 * Because lessonStep is static, all instances share one state, and before any onShown it starts at
 * 0.
 */
package app.tutorial;

import androidx.annotation.NonNull;

import com.amazon.logan.R;
import com.amazon.logan.tutorial.AccessibilityTutorialActivity;

import app.dialogs.BuildUtils;
import app.dialogs.SystemUtils;

public final class DeviceNavigationLesson extends TutorialLesson
{
    static
    {
        boolean devBuild = BuildUtils.isDevBuild;
    }

    /**
     * Create the device navigation lesson.
     *
     * @param activity The {@link AccessibilityTutorialActivity} in which this lesson is used.
     */
    public DeviceNavigationLesson(@NonNull AccessibilityTutorialActivity activity)
    {
        // Passes this lesson's layout and title string to TutorialLesson, which inflates the
        // content and sets the title.
        super(
                activity, R.layout.tutorial_lesson_device_navigation,
                R.string.accessibility_tutorial_lesson_device_navigation_title
        );

    }

    @Override
    public final boolean onStepChanged(int step)
    {
        // Snapshot of the shared state. Steps that arrive out of order match no branch and return
        // true, leaving the state unchanged; for example, step 13 while the state is -1.
        int lessonStep = DeviceNavigationLesson.lessonStep;

        // These steps are not handled by this lesson.
        if (step == 3 || step == 4 || step == 1 || step == 2 || step == 102 || step == 17)
        {
            // Returning false here happens before any state check, so these steps never advance
            // the lesson or show text.
            return false;
        }

        if (step == 15 && lessonStep == -1)
        {
            primaryMessageResId = R.string.accessibility_tutorial_lesson_device_navigation_text_2_1;
            secondaryMessageResId = R.string.accessibility_tutorial_lesson_device_navigation_text_2_2;
            DeviceNavigationLesson.lessonStep = 0;
        }
        else if (step == 13 && lessonStep == 0)
        {
            // Android 14 Fire tablets get the _sl variants of both messages.
            primaryMessageResId = SystemUtils.isAndroid14FireTablet() ? R.string.accessibility_tutorial_lesson_device_navigation_text_3_1_sl : R.string.accessibility_tutorial_lesson_device_navigation_text_3_1;
            secondaryMessageResId = SystemUtils.isAndroid14FireTablet() ? R.string.accessibility_tutorial_lesson_device_navigation_text_3_2_sl : R.string.accessibility_tutorial_lesson_device_navigation_text_3_2;
            DeviceNavigationLesson.lessonStep = 1;
        }
        else if (step == 12 && lessonStep == 1)
        {
            primaryMessageResId = R.string.accessibility_tutorial_lesson_device_navigation_text_5_1;
            secondaryMessageResId = R.string.accessibility_tutorial_lesson_device_navigation_text_5_2;
            // The state jumps from 1 to 3; no branch sets 2.
            DeviceNavigationLesson.lessonStep = 3;
        }
        else if (step == 9 && lessonStep == 3)
        {
            primaryMessageResId = SystemUtils.isAndroid14FireTablet() ? R.string.accessibility_tutorial_lesson_device_navigation_text_6_1_sl : R.string.accessibility_tutorial_lesson_device_navigation_text_6_1;
            secondaryMessageResId = SystemUtils.isAndroid14FireTablet() ? R.string.accessibility_tutorial_lesson_device_navigation_text_6_2_sl : R.string.accessibility_tutorial_lesson_device_navigation_text_6_2;
            DeviceNavigationLesson.lessonStep = 4;
        }
        else if ((step == 5205 || step == 26 || step == 30) && lessonStep == 4)
        {
            primaryMessageResId = R.string.accessibility_tutorial_lesson_device_navigation_text_7_1;
            secondaryMessageResId = R.string.accessibility_tutorial_lesson_device_navigation_text_7_2;
            DeviceNavigationLesson.lessonStep = 5;
        }
        else if (lessonStep == 5)
        {
            int stringRes;
            switch (step)
            {
                case 15:
                    stringRes = R.string.accessibility_tutorial_lesson_device_navigation_text_8;
                    break;
                case 9:
                    stringRes = R.string.accessibility_tutorial_lesson_device_navigation_text_11;
                    break;
                case 12:
                    stringRes = R.string.accessibility_tutorial_lesson_device_navigation_text_10;
                    break;
                case 26:
                case 30:
                case 5205:
                    stringRes = R.string.accessibility_tutorial_lesson_device_navigation_text_12;
                    break;
                case 13:
                    stringRes = R.string.accessibility_tutorial_lesson_device_navigation_text_9;
                    break;
                default:
                    // Unlisted steps in state 5 are still reported as handled, but nothing is
                    // shown.
                    return true;
            }

            // With animate true, text_13 is stored on the activity as moduleStringRes after
            // stringRes is spoken.
            showInstructions(stringRes, R.string.accessibility_tutorial_lesson_device_navigation_text_13, true);
        }
        return true;
    }

    @Override
    public final void onShown()
    {
        // The title is shown with animate false, so moduleStringRes is cleared. Then text_1 is
        // queued with animate true, and text_1 ends up as the stored value.
        showInstructions(R.string.accessibility_tutorial_lesson_device_navigation_title,
                         R.string.accessibility_tutorial_lesson_device_navigation_title, false);
        showInstructions(R.string.accessibility_tutorial_lesson_device_navigation_text_1,
                         R.string.accessibility_tutorial_lesson_device_navigation_text_1, true);
        // Set the global step of lessons.
        DeviceNavigationLesson.lessonStep = -1;
    }

    // ================================================================================
    // Properties
    // ================================================================================

    /**
     * The current state of the lesson.
     */
    public static int lessonStep;
}
