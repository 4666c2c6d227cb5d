package app.tutorial;

import android.os.Handler;

import com.amazon.logan.R;
import com.amazon.logan.speech.Utterance;
import com.amazon.logan.tutorial.GesturePracticeActivity;

import app.accessibility4.UiUpdateTask;

import java.util.HashMap;

/**
 * Speech callback for the {@link GesturePracticeActivity}: announces the exit message and
 * then closes the activity.
 */
public final class GesturePracticeSpeechCallback implements Utterance.Listener
{
    // ================================================================================
    // Properties
    // ================================================================================

    /**
     * The parent activity associated with this {@link Utterance.Listener}.
     */
    public final GesturePracticeActivity activity;

    /**
     * Create a new instance of this {@link Utterance.Listener}.
     */
    public GesturePracticeSpeechCallback(GesturePracticeActivity activity)
    {
        this.activity = activity;
    }

    // ================================================================================
    // Listener
    // ================================================================================

    /**
     * Speak the exit message, after which the {@link GesturePracticeActivity} is closed.
     */
    @Override
    public final void onFinished()
    {
        // The exit message has its own listener, so closing follows that utterance's callbacks
        // rather than this one's.
        Utterance.Listener callback = new ExitOnSpeechDone(this);

        GesturePracticeActivity activity = this.activity;
        HashMap<Integer, Integer> messageIds = GesturePracticeActivity.messageIds;

        Handler uiHandler = activity.handler;
        // Posted to the activity's handler, so the UiUpdateTask runs on that handler's thread and
        // not inside this callback.
        uiHandler.post(
                new UiUpdateTask(activity, R.string.gesture_practice_exit_message, callback, 1));
    }

    /**
     * Exit the {@link GesturePracticeActivity}.
     */
    @Override
    public final void onStopped()
    {
        // Closes the activity directly, without speaking the exit message.
        activity.finish();
    }
}
