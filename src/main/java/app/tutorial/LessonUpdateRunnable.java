package app.tutorial;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.amazon.logan.tutorial.AccessibilityTutorialActivity;

import app.dialogs.SystemUtils;

/**
 * Sets a lesson's instruction text and speaks it. TutorialLesson.showInstructions runs it on the
 * UI thread.
 */
public final class LessonUpdateRunnable implements Runnable
{

    public final TutorialLesson lesson;
    public final int messageResId;
    public final int pageIndex;
    public final boolean animate;

    /**
     * Create a new instance of this {@link Runnable}.
     *
     * @param lesson The {@link TutorialLesson} in which the instructions are displayed.
     * @param messageResId The {@link StringRes} message that should be displayed.
     * @param pageIndex The {@link StringRes} message stored on the activity when animate is true.
     * @param animate Whether pageIndex is stored on the activity.
     */
    public LessonUpdateRunnable(TutorialLesson lesson,
                         int messageResId,
                         int pageIndex,
                         boolean animate)
    {
        this.lesson = lesson;
        this.messageResId = messageResId;
        this.pageIndex = pageIndex;
        this.animate = animate;
    }

    @Override
    public final void run()
    {
        TutorialLesson lesson = this.lesson;
        // An inactive lesson ignores updates that are still queued.
        if (!lesson.active)
        {
            return;
        }

        int messageResId = this.messageResId;
        // -1 is the "no message" value TutorialLesson gives its message ids.
        if (messageResId == -1)
        {
            return;
        }

        AccessibilityTutorialActivity activity = lesson.activity;
        Context context = activity.getApplicationContext();
        String message = SystemUtils.getStringForResource(context, messageResId);

        int visibility = lesson.instructionsVisible ? View.VISIBLE : View.GONE;
        TextView instructions = lesson.instructionsView;
        instructions.setVisibility(visibility);
        instructions.setText(message);
        instructions.setContentDescription(message);
        // Scrolls back to the top so a long earlier message does not leave the new one partway
        // down.
        instructions.scrollTo(0, 0);

        // Remove pending spoken messages.
        // Speak the actual message.
        Handler handler = activity.speakHandler;
        handler.removeMessages(1);
        activity.moduleStringRes = 0;
        // pageIndex is stored only when animate is true. Otherwise the field is left at 0.
        activity.moduleStringRes = animate ? pageIndex : 0;
        activity.speakString(messageResId);
    }
}
