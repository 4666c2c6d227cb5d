package app.tutorial;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

/**
 * An {@link View.AccessibilityDelegate} that drops view-scrolled events sent by the
 * lesson's content views.
 */
public final class LessonAccessibilityDelegate extends View.AccessibilityDelegate
{
    /**
     * Returning false keeps scrolled events from reaching the parent and accessibility services.
     * All other event types take the default path.
     */
    @Override
    public final boolean onRequestSendAccessibilityEvent(@NonNull ViewGroup host,
                                                   @NonNull View child,
                                                   @NonNull AccessibilityEvent event)
    {
        // Block view scrolled events.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED)
        {
            return false;
        }

        return super.onRequestSendAccessibilityEvent(host, child, event);
    }
}
