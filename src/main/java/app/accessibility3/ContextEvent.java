/*
 * Carries one event about an accessibility control to ContextEventListener implementations, with a
 * type tag, the control and an optional payload.
 */
package app.accessibility3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.controls.AccessibilityControl;

import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class ContextEvent {

    @Nullable
    public final Object payload;
    @NonNull
    public final ContextEventType type;
    public final AccessibilityControl node;

    /**
     * This constructor always produces a NewWindow event with a null payload, wrapping the given
     * control as node.
     */
    public ContextEvent(AccessibilityNodeInfoControl c) {
        ContextEventType type = ContextEvent.ContextEventType.NewWindow;
        this.type = type;
        this.node = c;
        this.payload = null;
    }

    public enum ContextEventType {
        NewWindow
    }

    public interface ContextEventListener {
        void onEvent(@NonNull ContextEvent event);

        void getType();
    }
}
