package app.tutorial;

import com.amazon.logan.speech.Utterance;

/**
 * Exit the {@link GesturePracticeActivity} when the speech starts or is done.
 */
public final class ExitOnSpeechDone implements Utterance.Listener
{
    /**
     * Both callbacks finish the parent's activity. It closes when the utterance starts, and
     * finish() is called again when the utterance is done.
     */
    public final GesturePracticeSpeechCallback parent;

    /**
     * Create a new instance of this {@link Utterance.Listener}.
     */
    public ExitOnSpeechDone(GesturePracticeSpeechCallback parent)
    {
        this.parent = parent;
    }

    @Override
    public final void onFinished()
    {
       this.parent.activity.finish();
    }

    @Override
    public final void onStopped()
    {
        this.parent.activity.finish();
    }
}
