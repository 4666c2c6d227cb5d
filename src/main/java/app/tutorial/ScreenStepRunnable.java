package app.tutorial;

import android.view.View;

import com.amazon.logan.tutorial.InstrumentedListView;

/**
 * A {@link Runnable} that performs a step action on a {@link IntroductionLesson}.
 */
public final class ScreenStepRunnable implements Runnable
{

    /**
     * The kind of {@link ScreenStepRunnable} to execute.
     */
    public final int kind;

    /**
     * The {@link IntroductionLesson} that is the target of this runnable.
     */
    public final IntroductionLesson activity;

    /**
     * Create a new instance of this {@link ScreenStepRunnable}.
     *
     * @param activity The {@link IntroductionLesson} on which actions
     * are taken.
     * @param kind The kind of action: 0 skips the step, 1 runs it, any other value shows the list view.
     */
    public ScreenStepRunnable(IntroductionLesson activity, int kind)
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        int kind = this.kind;
        IntroductionLesson activity = this.activity;

        // 0 skips, 1 runs, and any other value replaces the intro with the list view.
        switch (kind)
        {
            case 0:
                activity.stepCallbacks.skipStep(activity);
                break;
            case 1:
                activity.stepCallbacks.runStep(activity);
                break;
            default:
                // Show the list view.
                activity.introView.setVisibility(View.GONE);

                InstrumentedListView listView = activity.listView;
                listView.setVisibility(View.VISIBLE);
                // currentView now points at the list, so later steps act on it.
                activity.currentView = listView;

                activity.setStep(6, null, activity.doneListener);
                break;
        }
    }
}
