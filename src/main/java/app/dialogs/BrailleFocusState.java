/*
 * Follows a pending focus move across a page turn for braille and speech navigation. onNodeFocused
 * sees each newly focused node while a focus is pending. Depending on the mode's ordinal, landing
 * on an empty virtual view steps the cursor again in the stored direction and sets focusMode to 3,
 * while landing on any other node ends the wait. onNodeChildChanged then waits for the parent of
 * that empty view to report a change, resets the state, and hands the move to the braille manager
 * or speech handler carried in the listener. pendingFocus is static and shared by all instances;
 * the other flags belong to each instance.
 */
package app.dialogs;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.SpeechActionHandler;
import accessibility.controls.AccessibilityControl;
import accessibility.controls.NavigationCursor;
import app.bluetooth.TaggedArgs;
import amazon.fluid.widget.IntEnums;
import com.amazon.logan.braille.BrailleManager;
import com.amazon.logan.braille.BrailleNavigator;

public final class BrailleFocusState {
    public final NavigationCursor tree;
    public final FocusListener listener;
    public boolean active;
    public static boolean pendingFocus;
    // 1 is the idle mode, 3 waits for the page turn to settle.
    public int focusMode = 1;
    /**
     * Direction of the pending move: true steps to the next control and false to the previous one.
     * Both handlers unbox it, so it must be non-null whenever they reach that step.
     */
    public @Nullable Boolean pendingChange = null;
    /**
     * lastFocusNode and lastFocusSpan are read on the speech path of onNodeChildChanged to repeat
     * the last navigation.
     */
    @Nullable public NavigationCursor.NavigationUnit lastFocusNode;
    @Nullable public NavigationCursor.NavigationDirection lastFocusSpan;

    public interface FocusListener {
    }

    public BrailleFocusState(final NavigationCursor tree, final TaggedArgs listener) {
        this.tree = tree;
        // The TaggedArgs is stored as a FocusListener; onNodeChildChanged casts it back to read
        // its code and payload.
        this.listener = listener;
    }

    /**
     * Returns true only for a non-null node of the one virtual-view class compared here that has
     * neither text nor a content description. A null node or any other class gives false.
     */
    public static boolean isVirtualViewEmpty(@Nullable final AccessibilityControl node) {
        if (node == null) {
            return false;
        }

        final CharSequence className = node.getClassName();
        if (!TextUtils.equals(className, "com.amazon.krf.platform.KRFView.VirtualView")) {
            return false;
        }

        return (TextUtils.isEmpty(node.getText())
                && TextUtils.isEmpty(node.getContentDescription()));
    }

    public final boolean onNodeFocused(@Nullable final AccessibilityControl focused) {
        // With no focus pending, the event is not consumed. Once a focus is pending, every path
        // returns true.
        if (!pendingFocus) {
            return false;
        }
        // If a focus is pending but this instance is inactive, the event is consumed without any
        // change of state.
        if (!active) {
            return true;
        }
        // Dispatch on the ordinal of the focus mode.
        switch (IntEnums.ordinal(focusMode)) {
            case 1:
                // On an empty virtual view, the cursor steps on in the stored direction, and mode
                // 3 makes onNodeChildChanged wait for that view's parent to change.
                if (isVirtualViewEmpty(focused)) {
                    focusMode = 3;
                    final boolean dir = pendingChange;
                    if (dir) {
                        tree.nextControl();
                    } else {
                        tree.previousControl();
                    }

                    return true;
                }
                // Any other node ends the wait: all three flags return to idle, so later focus
                // events are not consumed.
                active = false;
                focusMode = 1;
                pendingFocus = false;
                return true;
            case 2:
                if (isVirtualViewEmpty(focused)) {
                    return true;
                }
                active = false;
                focusMode = 1;
                pendingFocus = false;
                return true;
            default:
                return true;
        }
    }

    public final boolean onNodeChildChanged(@NonNull final AccessibilityControl changedChild) {
        if (!active) {
            return false;
        }

        final AccessibilityControl focused = tree.currentControl;
        if (focused == null) {
            return true;
        }

        // Only a change to the parent of a focused empty virtual view continues. Any other change
        // is consumed and otherwise ignored.
        if (!isVirtualViewEmpty(focused) || focused.getParent() != changedChild) {
            return true;
        }

        // The hand-off runs only in mode 3, which onNodeFocused sets.
        if (focusMode != 3) {
            return true;
        }

        // The state is reset before the callback runs, so focus events raised by the navigation
        // below find no focus pending.
        focusMode = 1;
        active = false;
        pendingFocus = false;

        final boolean dir = pendingChange;

        final TaggedArgs callback = (TaggedArgs) listener;
        // Code 0 means the payload is a BrailleManager: its braille cursor is aligned to the
        // navigator's current control, moved once in the stored direction, and the turn is
        // counted. Any other code treats the payload as a SpeechActionHandler.
        switch (callback.code) {
            case 0: {
                final BrailleManager brailleManager = (BrailleManager) callback.payload;
                brailleManager.brailleCursor.setCurrentNode(brailleManager.navigator.currentControl);
                final BrailleNavigator navigator = brailleManager.brailleCursor;
                if (dir) {
                    navigator.moveNext();
                    AnalyticsCounter.countEvent("BrailleKindleTurnForward");
                } else {
                    navigator.movePrevious();
                    AnalyticsCounter.countEvent("BrailleKindleTurnBackward");
                }
                break;
            }
            default: {
                final SpeechActionHandler speechActionHandler = (SpeechActionHandler) callback.payload;

                // The speech path repeats navigation with the unit and direction recorded in the
                // handler's own BrailleFocusState.
                final BrailleFocusState navigator = speechActionHandler.navigator;
                final NavigationCursor.NavigationUnit lastFocusNode = navigator.lastFocusNode;
                final NavigationCursor.NavigationDirection lastFocusSpan = navigator.lastFocusSpan;
                speechActionHandler.environment
                        .navigate(lastFocusNode, lastFocusSpan);
                break;
            }
        }
        return true;
    }

}
