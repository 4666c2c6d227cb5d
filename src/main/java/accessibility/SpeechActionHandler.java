/*
 * Defers a focus move in one listed package when navigation leaves a control whose virtual view is
 * empty, using a BrailleFocusState built over the event handler's cursor. onNavigationCompleted
 * arms the move by storing the unit, direction and mode in the navigator and setting the static
 * BrailleFocusState.pendingFocus, which every instance shares. Focus-action and content-change
 * events are forwarded to the navigator unchanged.
 */
package accessibility;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bluetooth.TaggedArgs;
import app.accessibility2.BaseScriptingListener;
import app.accessibility2.NavigationEventHandler;
import app.dialogs.BrailleFocusState;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlTraversal;
import accessibility.controls.NavigationCursor;
import accessibility.controls.NavigationCursor.NavigationDirection;
import accessibility.controls.NavigationCursor.NavigationUnit;

public final class SpeechActionHandler extends BaseScriptingListener {
  @NonNull
  public final BrailleFocusState navigator;

  public SpeechActionHandler(@NonNull final NavigationEventHandler navigationEventHandler) {
    super(navigationEventHandler);

    final NavigationCursor cursor = navigationEventHandler.getCursor();
    navigator = new BrailleFocusState(cursor, new TaggedArgs(1, this));
  }

  @Override
  public boolean isActiveInPackage(@Nullable final CharSequence packageName) {
    return TextUtils.equals("com.amazon.kindle", packageName);
  }

  @Override
  public boolean onNavigationCompleted(@NonNull final NavigationUnit unit, @NonNull final NavigationDirection direction) {
    // While pendingFocus is true, every navigation completion is consumed here, so later listeners
    // do not see it.
    if (!BrailleFocusState.pendingFocus) {
      final NavigationCursor cursor = navigator.tree;
      final AccessibilityControl previousControl = cursor.currentControl;
      final AccessibilityControl firstFocusableControl = cursor.findActiveControl();
      boolean moveFocusOnNextFocusEvent = false;
      // Two cases never arm a move: stepping backward while the previous control is the one
      // findActiveControl returns, and stepping forward while it is the next focusable after that
      // one.
      if (firstFocusableControl == previousControl && direction == NavigationDirection.Backward) {
        moveFocusOnNextFocusEvent = false;
      } else {
        final AccessibilityControl nextFocusableControl = ControlTraversal.getNextFocusable(firstFocusableControl, null, false);
        if (nextFocusableControl == previousControl && direction == NavigationDirection.Forward) {
          moveFocusOnNextFocusEvent = false;
        } else {
          moveFocusOnNextFocusEvent = BrailleFocusState.isVirtualViewEmpty(previousControl);
        }
      }

      if (moveFocusOnNextFocusEvent) {
        navigator.lastFocusNode = unit;
        navigator.lastFocusSpan = direction;
        // pendingChange holds the direction as a boolean, true only for Forward.
        navigator.pendingChange = direction == NavigationDirection.Forward;
        navigator.focusMode = 2;

        BrailleFocusState.pendingFocus = true;
        navigator.active = true;
        return true;
      }
    } else {
      // A focus change is already pending, so the event is consumed.
      return true;
    }
    return false;
  }

  @Override
  public boolean onAppPerformedAccessibilityFocusAction(@Nullable final AccessibilityControl focusedNode) {
    return navigator.onNodeFocused(focusedNode);
  }

  @Override
  public boolean onWindowContentChanged(@NonNull final AccessibilityControl focusedNode) {
    return navigator.onNodeChildChanged(focusedNode);
  }
}
