package app.tutorial;

/**
 * Runs or skips the current step of a BasicNavigationLesson through its callbacks.
 */
public final class TutorialStepRunnable implements Runnable
{
    /**
     * The kind of {@link Runnable} to execute.
     */
    public final int kind;

    /**
     * The tutorial that is the target of this runnable.
     */
    public final BasicNavigationLesson target;

    /**
     * Create a new instance of this {@link Runnable}.
     *  @param target The {@link BasicNavigationLesson} on which actions
     * are taken.
     * @param kind The kind of action to run: 0 skips the step, any other value runs it.
     */
    public TutorialStepRunnable(BasicNavigationLesson target, int kind)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run()
    {
        int kind = this.kind;
        BasicNavigationLesson target = this.target;
        // Only 0 skips. Every other kind, including negative values, runs the step.
        switch (kind)
        {
            case 0:
                target.callbacks.skipStep(target);
                break;
            default:
                target.callbacks.runStep(target);
                break;
        }
    }
}
