package app.accessibility2;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.NavigationCursor;

/**
 * Callbacks from the navigation environment. Only isActiveInPackage has to be implemented; every
 * other method does nothing by default and returns false.
 */
public interface ScriptingEventListener {

    /**
     * A new window of the given package opened; true makes this script active in it.
     */
    boolean isActiveInPackage(@Nullable CharSequence packageName);

    /**
     * A navigation step has completed.
     * @param granularity - NavigationGranularity of the step
     * @param direction - navigation direction
     */
    default boolean onNavigationCompleted(NavigationCursor.NavigationUnit granularity, NavigationCursor.NavigationDirection direction) {
        return false;
    }

    /**
     * Gesture has been performed.
     */
    default boolean onGesture(final int gesture) {
        return false;
    }

    default void onControlCheckedStateChanged() {
    }

    default void onRegistered() {
    }

    default void onControlTextChanged() {
    }

    default void onControlContentDescriptionChanged() {
    }

    default void onUnregistered() {
    }

    default void onControlSelectedStateChanged() {
    }

    default void onAnnouncement(AccessibilityEvent event) {
        // Do nothing.
    }

    /**
     * The content of a window has changed under the given control.
     */
    default boolean onWindowContentChanged(@NonNull final AccessibilityControl newNode) {
        return false;
    }

    default boolean onNodeFocused(@Nullable final AccessibilityControl newNode) {
        return false;
    }

    default boolean onAppPerformedAccessibilityFocusAction(AccessibilityControl accessibilityFocusedControl) {
        return false;
    }

    /**
     * The boxed result has three states, and the default null is distinct from an explicit true or
     * false.
     */
    @Nullable
    default Boolean onKeyEvent(@NonNull KeyEvent event) {
        return null;
    }

    default boolean onTouchInteractionEnd() {
        return false;
    }
}
