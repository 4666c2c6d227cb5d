package app.tutorial;

/**
 * Moves a lesson through its steps. ScreenStepRunnable and TutorialStepRunnable call it once a
 * step has been done (runStep) or missed (skipStep).
 */
public interface StepCallbacks
{
    void runStep(TutorialLesson lesson);

    void skipStep(TutorialLesson lesson);
}
