package app.dialogs;

import com.amazon.logan.utils.AccessibilityToggleService;

import java.util.Collections;

/** ServiceTask is a Runnable class that runs the specified AccessibilityToggleService task. */
public final class ServiceTask implements Runnable {
    /**
     * Mode 0 toggles high-contrast text; any other value, including a negative one, transitions to
     * an empty state list.
     */
    public final int mode;
    public final AccessibilityToggleService service;

    /**
     * Neither argument is checked here, but run() uses service on both branches, so it must be
     * non-null by then.
     */
    public ServiceTask(final AccessibilityToggleService service, final int mode) {
        this.mode = mode;
        this.service = service;
    }

    /**
     * Executes the corresponding toggle function based on the configured mode.
     * <p>
     * mode:
     * - 0 - calls toggleHighContrastText method.
     * - otherwise - calls transitionToState with an empty list and enableLogan set to false.
     */
    @Override
    public void run() {
        if (mode == 0) {
            service.toggleHighContrastText();
        } else {
            final boolean enableLogan = false;

            ToggleUtils.transitionToState(Collections.emptyList(), service, enableLogan);
        }
    }
}
