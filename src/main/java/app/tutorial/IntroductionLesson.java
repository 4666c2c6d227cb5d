package app.tutorial;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.amazon.logan.R;
import com.amazon.logan.tutorial.AccessibilityTutorialActivity;
import com.amazon.logan.tutorial.InstrumentedListView;

import braille.ActionRunnable;

import java.util.concurrent.TimeUnit;

/**
 * Introduction lesson. The user explores a grid of apps by touch, opens one with a double tap and
 * then scrolls a list of apps. The static step holds the progress; ActionRunnable kinds 10, 11 and
 * 12 and ScreenStepRunnable move it on.
 */
public final class IntroductionLesson extends TutorialLesson
{
    /**
     * How long the opening message stays before the explore step starts.
     */
    public static final long STEP_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * Create the introduction lesson.
     *
     * @param activity The {@link AccessibilityTutorialActivity} in which this lesson is used.
     */
    public IntroductionLesson(@NonNull AccessibilityTutorialActivity activity)
    {
        super(activity, R.layout.tutorial_lesson_introduction,
                R.string.accessibility_tutorial_lesson_introduction_title);
        this.introView = findViewById(R.id.intro_layout);
        this.gridView = findViewById(R.id.intro_grid);
        this.listView = findViewById(R.id.intro_list);
        this.currentView = gridView;
        this.gridListener = new GridItemClickListener(this);
        gridView.setAdapter(new AppListAdapter(activity, R.layout.tutorial_app_item, R.id.app_label));
        listView.setAdapter(new AppListAdapter(activity, R.layout.tutorial_app_item, R.id.app_label));
        // Scrolling the list is the last step of the lesson.
        listView.setInstrumentation(action -> {
            if (step == 6 && (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD))
            {
                handler.post(new ActionRunnable(12, new ExitAction(this)));
            }
        });
    }

    @Override
    public final void onShown()
    {
        handler.removeCallbacksAndMessages(null);
        listView.setVisibility(View.GONE);
        introView.setVisibility(View.VISIBLE);
        gridView.setOnItemClickListener(null);
        currentView = gridView;
        showInstructions(R.string.accessibility_tutorial_lesson_introduction_title,
                         R.string.accessibility_tutorial_lesson_introduction_title, false);
        setStep(1, null, doneListener);
        // The explore step follows on its own once the opening message has had time.
        handler.postDelayed(new ActionRunnable(10, new StepTimeout(this)), STEP_TIMEOUT_MILLIS);
    }

    /**
     * Enter a step: show and speak its message.
     *
     * @param newStep The step to enter.
     * @param next Run {@link #DELAY_MILLIS} later when not null.
     * @param listener Attached to the current view when not null; it watches for the step's action.
     */
    public final void setStep(int newStep, @Nullable Runnable next, @Nullable View.AccessibilityDelegate listener)
    {
        step = newStep;
        if (listener != null)
        {
            currentView.setAccessibilityDelegate(listener);
        }
        int stringRes = getStringRes(newStep);
        showInstructions(stringRes, stringRes, true);
        if (next != null)
        {
            postDelayedAction(next);
        }
    }

    /**
     * The message of a step.
     */
    @StringRes
    public static int getStringRes(int step)
    {
        switch (step)
        {
            case 1:
                return R.string.accessibility_tutorial_lesson_introduction_text_1;
            case 2:
            case 3:
                return R.string.accessibility_tutorial_lesson_introduction_text_2;
            case 4:
                return R.string.accessibility_tutorial_lesson_introduction_text_4;
            case 5:
                return R.string.accessibility_tutorial_lesson_introduction_text_5;
            case 6:
                return R.string.accessibility_tutorial_lesson_introduction_text_6;
            default:
                return R.string.accessibility_tutorial_lesson_introduction_text_9;
        }
    }

    /**
     * Target of ActionRunnable kind 10: leaves step 1 for the explore step.
     */
    public static final class StepTimeout
    {
        public final IntroductionLesson controller;

        public StepTimeout(IntroductionLesson controller)
        {
            this.controller = controller;
        }
    }

    /**
     * Target of ActionRunnable kind 11: an app in the grid got focus.
     */
    public static final class StepAdvance
    {
        public final IntroductionLesson controller;

        public StepAdvance(IntroductionLesson controller)
        {
            this.controller = controller;
        }
    }

    /**
     * Target of ActionRunnable kind 12: the list was scrolled, which ends the lesson.
     */
    public static final class ExitAction
    {
        public final IntroductionLesson controller;

        public ExitAction(IntroductionLesson controller)
        {
            this.controller = controller;
        }
    }

    // ================================================================================
    // Properties
    // ================================================================================

    /**
     * The current step of the lesson.
     */
    public static int step;

    /**
     * The intro part: the grid of apps.
     */
    public final View introView;

    public final GridView gridView;

    /**
     * The list of apps shown once an app in the grid is opened.
     */
    public final InstrumentedListView listView;

    /**
     * The view the current step acts on.
     */
    public View currentView;

    /**
     * Opens the list once an app in the grid is double tapped (step 5).
     */
    public final GridItemClickListener gridListener;

    /**
     * Moves the explore steps on each time an app in the grid gets accessibility focus.
     */
    public final View.AccessibilityDelegate doneListener = new View.AccessibilityDelegate()
    {
        @Override
        public boolean onRequestSendAccessibilityEvent(@NonNull ViewGroup host, @NonNull View child,
                                                       @NonNull AccessibilityEvent event)
        {
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            {
                handler.post(new ActionRunnable(11, new StepAdvance(IntroductionLesson.this)));
            }
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    };

    /**
     * Run by ScreenStepRunnable kinds 1 and 0: show the current step again, or end the lesson.
     */
    public final StepCallbacks stepCallbacks = new StepCallbacks()
    {
        @Override
        public void runStep(TutorialLesson lesson)
        {
            setStep(step, null, null);
        }

        @Override
        public void skipStep(TutorialLesson lesson)
        {
            setStep(9, null, null);
        }
    };
}
