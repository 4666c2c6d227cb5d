package app.tutorial;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A {@link AdapterView.OnItemClickListener} that moves to the next step.
 */
public final class GridItemClickListener implements AdapterView.OnItemClickListener
{
    /**
     * The {@link IntroductionLesson} on which this {@link AdapterView.OnItemClickListener} operates.
     */
    public final IntroductionLesson activity;

    /**
     * Create a new instance of this {@link AdapterView.OnItemClickListener}.
     *
     * @param activity The {@link IntroductionLesson} on which actions are taken.
     */
    public GridItemClickListener(IntroductionLesson activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        IntroductionLesson activity = this.activity;

        // Remove the delegate and item click listener from the grid view.
        GridView list = activity.gridView;
        // Both are detached before posting, so the step advances once and a second tap queues
        // nothing.
        list.setAccessibilityDelegate(null);
        list.setOnItemClickListener(null);

        // Kind 2 swaps the intro for the list view after DELAY_MILLIS.
        activity.postDelayedAction(new ScreenStepRunnable(activity,  2));
    }
}
