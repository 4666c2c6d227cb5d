package app.tutorial;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.amazon.logan.R;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.tutorial.AccessibilityTutorialActivity;
import com.amazon.logan.tutorial.GesturePracticeActivity;

import app.dialogs.BuildUtils;

import java.util.concurrent.TimeUnit;

/**
 * Base view for one tutorial page. It inflates the shared container (title, instructions, buttons)
 * and then the lesson layout into its content area. Subclasses respond through onStepChanged and
 * onShown.
 */
public abstract class TutorialLesson extends FrameLayout implements View.OnClickListener
{
    /**
     * 1500 ms. toMillis on MILLISECONDS returns the value unchanged.
     */
    public static final long DELAY_MILLIS = TimeUnit.MILLISECONDS.toMillis(1500);

    static
    {
        boolean devBuild = BuildUtils.isDevBuild;
    }
    // ================================================================================
    // Lifecycle
    // ================================================================================

    /**
     * Create a tutorial lesson with the given content and title.
     *
     * @param activity The {@link AccessibilityTutorialActivity} in which this lesson is used.
     * @param resId The resource ID of the lesson content to use.
     * @param titleResId The <code>StringRes</code> message resource for the lesson title.
     */
    public TutorialLesson(@NonNull AccessibilityTutorialActivity activity, @LayoutRes int resId, @StringRes int titleResId)
    {
        super(activity);

        // -1 means "no message". LessonUpdateRunnable skips an id of -1.
        this.primaryMessageResId = -1;
        this.secondaryMessageResId = -1;
        this.activity = activity;
        this.preferences = new PreferenceSettings(getContext(), Looper.myLooper());
        this.titleResId = titleResId;

        LayoutInflater inflater = activity.getLayoutInflater();
        // attachToRoot is true, so the container views become children of this FrameLayout.
        View container = inflater.inflate(R.layout.tutorial_container, this, true);

        AccessibilityDelegate delegate = new LessonAccessibilityDelegate();

        TextView instructionsView = container.findViewById(R.id.instructions);
        // Instructions start visible. LessonUpdateRunnable applies this flag on every update.
        instructionsVisible = true;
        instructionsView.setMovementMethod(new ScrollingMovementMethod());
        this.instructionsView = instructionsView;

        this.backButton = container.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        View nextButton = container.findViewById(R.id.next_button);
        this.nextButton = nextButton;

        View skipButton = container.findViewById(R.id.skip_button);
        View finishButton = container.findViewById(R.id.finish_button);
        this.finishButton = finishButton;

        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        TextView title = container.findViewById(R.id.title);
        // The title view is null-checked because a layout may lack it. The other views are assumed
        // present.
        if (title != null)
        {
            title.setText(titleResId);
        }
        ViewGroup lessonContainer = container.findViewById(R.id.content);
        // While the lesson layout is inflated, the content area drops view-scrolled events from
        // its children. The delegate is removed right after inflation.
        lessonContainer.setAccessibilityDelegate(delegate);

        inflater.inflate(resId, lessonContainer, true);

        lessonContainer.setAccessibilityDelegate(null);
    }

    // ================================================================================
    // Methods
    // ================================================================================

    /**
     * Show the specified instructions on the UI thread.
     *
     * @param messageResId  The {@link StringRes} message that should be displayed.
     * @param pageIndex The {@link StringRes} message stored on the activity when animate is true.
     * @param animate Whether pageIndex is stored on the activity.
     */
    public final void showInstructions(int messageResId, int pageIndex, boolean animate)
    {
        // Can be called from any thread. runOnUiThread runs r at once on the UI thread, or posts
        // it from any other thread.
        Runnable r = new LessonUpdateRunnable(this, messageResId, pageIndex, animate);
        activity.runOnUiThread(r);
    }

    /**
     * Clear pending speech and queue a {@link Runnable} for execution after a
     * {@link #DELAY_MILLIS} millisecond delay.
     *
     * @param r The {@link Runnable} to queue.
     */
    public final void postDelayedAction(@NonNull Runnable r)
    {
        AccessibilityTutorialActivity activity = this.activity;

        Handler speakHandler = activity.speakHandler;
        // Message what 1 is the pending speech that LessonUpdateRunnable also removes. Clearing it
        // keeps the previous step's speech from playing before r runs.
        speakHandler.removeMessages(1);
        activity.moduleStringRes = 0;

        Handler ui = this.handler;
        // handler was created on the constructing thread's looper, so r runs there after
        // DELAY_MILLIS.
        ui.postDelayed(r, DELAY_MILLIS);
    }

    /**
     * Called when an event is received.
     *
     */
    public boolean onStepChanged(int step)
    {
        // The base lesson handles no steps. It clears the primary message and reports false.
        this.primaryMessageResId = -1;
        return false;
    }

    /**
     * Called when the lesson becomes visible to the user.
     */
    public void onShown() { }

    // ================================================================================
    // Event Handlers
    // ================================================================================

    @Override
    public void onClick(@NonNull View view)
    {
        AccessibilityTutorialActivity activity = this.activity;
        if (view.getId() == R.id.skip_button)
        {
            // Records the exit before finishing, so the flag is stored even though the activity
            // closes.
            preferences.putBoolean("tutorial_exited", true);
            activity.finish();
        }
        else if (view.getId() == R.id.back_button)
        {
            // Back and next move one child in the view animator. Range limits are left to
            // showModule.
            int position = activity.viewAnimator.getDisplayedChild() - 1;
            activity.showModule(position);
        }
        else if (view.getId() == R.id.next_button)
        {
            int position = activity.viewAnimator.getDisplayedChild() + 1;
            activity.showModule(position);
        }
        else if (view.getId() == R.id.finish_button)
        {
            // Opens gesture practice without finishing the tutorial activity.
            Intent intent = new Intent(activity, GesturePracticeActivity.class);
            activity.startActivity(intent);
        }
    }

    // ================================================================================
    // Properties
    // ================================================================================

    /**
     * The {@link AccessibilityTutorialActivity} that contains this lesson.
     */
    @NonNull
    public final AccessibilityTutorialActivity activity;

    /**
     * The {@link PreferenceSettings} registry used to set or obtain global values.
     */
    @NonNull
    public final PreferenceSettings preferences;

    /**
     * The {@link StringRes} lesson title.
     */
    @StringRes
    public final int titleResId;

    /**
     * The {@link StringRes} primary message identifier of the lesson.
     */
    @StringRes
    public int primaryMessageResId;

    /**
     * The {@link StringRes} secondary message identifier of the lesson.
     */
    @StringRes
    public int secondaryMessageResId;

    /**
     * The {@link TextView} that displays the instructions.
     */
    public final TextView instructionsView;

    /**
     * The back {@link Button}.
     */
    public final Button backButton;

    /**
     * The next {@link View}.
     */
    public final View nextButton;

    /**
     * The finish {@link View}.
     */
    public final View finishButton;

    /**
     * Whether or not this lesson is active.
     */
    public boolean active;

    /**
     * Whether the instructions view is shown.
     */
    public boolean instructionsVisible;

    /**
     * Whether the next button is enabled.
     */
    public boolean nextEnabled;

    /**
     * Whether this is the last lesson, which shows Finish in place of Next.
     */
    public boolean lastLesson;

    /**
     * The main thread {@link Handler} used to update the lesson.
     */
    public final Handler handler = new Handler();
}
