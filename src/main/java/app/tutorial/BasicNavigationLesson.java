package app.tutorial;

import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.amazon.logan.R;
import com.amazon.logan.tutorial.AccessibilityTutorialActivity;

/**
 * Basic navigation lesson. The user moves between items with one-finger swipes left or right,
 * then adjusts a slider with swipes up or down. The gestures still reach the screen reader; the
 * lesson only watches them, and TutorialStepRunnable moves it on.
 */
public final class BasicNavigationLesson extends TutorialLesson
{
    /**
     * Create the basic navigation lesson.
     *
     * @param activity The {@link AccessibilityTutorialActivity} in which this lesson is used.
     */
    public BasicNavigationLesson(@NonNull AccessibilityTutorialActivity activity)
    {
        super(activity, R.layout.tutorial_lesson_basic_navigation,
                R.string.accessibility_tutorial_lesson_basic_navigation_title);
        SeekBar seekBar = findViewById(R.id.basic_navigation_seekbar);
        seekBar.setOnSeekBarChangeListener(new NoOpSeekBarListener());
    }

    @Override
    public final void onShown()
    {
        showInstructions(R.string.accessibility_tutorial_lesson_basic_navigation_title,
                         R.string.accessibility_tutorial_lesson_basic_navigation_title, false);
        lessonStep = 0;
        showInstructions(getStringRes(0), getStringRes(0), true);
    }

    /**
     * Gestures 3 and 4 (swipe left, right) do step 0, gestures 1 and 2 (swipe up, down) step 1.
     * Any other swipe misses the step, which repeats its message. The gesture is never consumed.
     */
    @Override
    public final boolean onStepChanged(int step)
    {
        primaryMessageResId = -1;
        if (lessonStep < 2 && step >= 1 && step <= 4)
        {
            boolean done = lessonStep == 0 ? step >= 3 : step <= 2;
            // Only the last of quick gestures counts.
            handler.removeCallbacksAndMessages(null);
            postDelayedAction(new TutorialStepRunnable(this, done ? 1 : 0));
        }
        return false;
    }

    /**
     * The message of a step.
     */
    public static int getStringRes(int step)
    {
        switch (step)
        {
            case 0:
                return R.string.accessibility_tutorial_lesson_basic_navigation_text_1;
            case 1:
                return R.string.accessibility_tutorial_lesson_basic_navigation_text_2;
            default:
                return R.string.accessibility_tutorial_lesson_basic_navigation_text_3;
        }
    }

    // ================================================================================
    // Properties
    // ================================================================================

    /**
     * The current step of the lesson: 0 move between items, 1 adjust the slider, 2 done.
     */
    public int lessonStep;

    /**
     * Run by TutorialStepRunnable: kind 1 goes to the next step, kind 0 repeats the current one.
     */
    public final StepCallbacks callbacks = new StepCallbacks()
    {
        @Override
        public void runStep(TutorialLesson lesson)
        {
            lessonStep++;
            showInstructions(getStringRes(lessonStep), getStringRes(lessonStep), true);
        }

        @Override
        public void skipStep(TutorialLesson lesson)
        {
            showInstructions(getStringRes(lessonStep), getStringRes(lessonStep), true);
        }
    };
}
