/*
 * Retries heading navigation after a scroll: it tries to reach a heading from the scrolled node,
 * or from the fallback node when that node is gone, and either ends the search, scrolls again or
 * reports the scroll done. A retry happens only while the environment's heading search is active,
 * fewer than three attempts have run and the last heading time is under two seconds old.
 */
package app.accessibility2;

import android.util.Log;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.NavigationCursor;

public final class ScrollRetryTask implements Runnable {
    public final NavigationEventHandler environment;
    public final AccessibilityControl node;
    public final NavigationCursor.NavigationDirection callback;
    public final AccessibilityControl fallbackNode;
    /**
     * Number of attempts already made before this run; each retry passes the next count on.
     */
    public final int retryCount;
    public final boolean forward;

    public ScrollRetryTask(final NavigationEventHandler env, final AccessibilityControl node,
                       final NavigationCursor.NavigationDirection callback,
                       final AccessibilityControl fallbackNode, final int retryCount,
                       final boolean forward) {
        super();

        environment = env;
        this.node = node;
        this.callback = callback;
        this.fallbackNode = fallbackNode;
        this.retryCount = retryCount;
        this.forward = forward;
    }

    @Override
    public final void run() {
        final NavigationEventHandler env = environment;
        final AccessibilityControl node = this.node;
        final NavigationCursor.NavigationDirection callback = this.callback;
        final AccessibilityControl fallbackNode = this.fallbackNode;
        // A null node, or one whose refresh fails, falls back to the fallback node, so navigation
        // still starts from a known control.
        final boolean navOK = node != null ? (node.refresh()
                ? env.navigateToHeading(callback, node)
                : env.navigateToHeading(callback, fallbackNode))
                : env.navigateToHeading(callback, fallbackNode);

        if (navOK) {
            env.stopHeadingSearch();
        } else {
            final int newCount = (retryCount + 1);
            final boolean retry;

            // The limit counts attempts: retryCount 0 gives newCount 1 and may retry, while
            // retryCount 2 gives 3 and stops.
            if (newCount < 3) {
                final boolean isPending = env.isHeadingSearchActive;
                if (isPending) {
                    final long current = System.currentTimeMillis();
                    final long lastHeadingTime = env.lastHeadingTime;
                    final boolean underThreshold;
                    // Compares the time elapsed since lastHeadingTime with the threshold, so a
                    // search that found nothing for two seconds is given up.
                    underThreshold = ((current - lastHeadingTime)
                            < NavigationEventHandler.TWO_SECONDS_MS);

                    if (underThreshold) {
                        retry = true;
                    } else {
                        if (NavigationEventHandler.DEBUG) {
                            final String message = "Auto scroll timeout threshold hit."
                                    + " Assuming we couldn't find a new heading.";
                            Log.w("LoganScriptingEnvironment", message);
                        }

                        retry = false;
                    }
                } else {
                    retry = false;
                }
            } else {
                retry = false;
            }

            if (retry) {
                final AccessibilityControl originalNode = fallbackNode;
                final boolean forward = this.forward;
                // The fallback node stays the origin for the next scroll, and newCount carries the
                // attempt count forward.
                env.scrollAndFocus(originalNode, forward, node,
                        newCount);
            } else {
                // Reached when navigation failed and no retry is allowed; the environment gets the
                // final count and node.
                env.onScrollCompleted(newCount, node);
            }
        }
    }
}
