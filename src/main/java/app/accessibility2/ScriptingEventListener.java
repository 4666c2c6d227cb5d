package app.accessibility2;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.NavigationCursor;

/**
 * Callbacks from the navigation environment. Only onTextInput has to be implemented; every other
 * method does nothing by default and returns false.
 */
public interface ScriptingEventListener {

    /**
     * Text has been input.
     */
    boolean onTextInput(@Nullable CharSequence text);

    /**
     * Menu item selected with granularity navigation.
     * @param granularity - NavigationGranularity of the selected item
     * @param direction - navigation direction
     */
    default boolean onMenuItemSelected(NavigationCursor.NavigationUnit granularity, NavigationCursor.NavigationDirection direction) {
        return false;
    }

    /**
     * Gesture has been performed.
     */
    default boolean onGesture(final int gesture) {
        return false;
    }

    default void onStop() {
    }

    default void onDestroy() {
    }

    default void onInterrupt() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onRefresh() {
    }

    default void onAccessibilityEvent(AccessibilityEvent event) {
        // Do nothing.
    }

    /**
     * Accessibility navigation focus has changed to a new control.
     */
    default boolean onAccessibilityFocus(@NonNull final AccessibilityControl newNode) {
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
