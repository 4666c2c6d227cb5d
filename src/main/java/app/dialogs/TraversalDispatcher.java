/*
 * Moves the navigation cursor to the first or last speakable control in the tree that holds the
 * current control, in response to handler messages. The dispatcher builds a TraversalHandler for
 * its host, and the handler casts the host to NavigationEventHandler to reach its cursor and
 * feedback sounds. Message 21 walks forward from the root, and message 22 walks backward from the
 * root's deepest last child. Each walk stops at the first node that ControlHelper.shouldSpeakNode
 * accepts. If none is found, or any other message arrives, a feedback announcement plays instead.
 */
package app.dialogs;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlHelper;
import accessibility.controls.ControlTraversal;
import accessibility.controls.ControlTracker;
import accessibility.controls.NavigationCursor;
import app.accessibility2.NavigationEventHandler;
import app.accessibility3.SoundAlertPlayer;

public final class TraversalDispatcher {
    @NonNull public final TraversalHost host;
    public final long longPressMs;
    @NonNull public final TraversalHandler handler;

    public interface TraversalHost {}

    public TraversalDispatcher(@NonNull final TraversalHost host, final long longPressMs) {
        this.host = host;
        this.longPressMs = longPressMs;

        // The handler's implicit Handler() constructor binds it to the looper of the thread that
        // builds the dispatcher, so that thread must have a looper and messages are handled on it.
        handler = new TraversalHandler(host);
    }

    public static final class TraversalHandler extends Handler {

        private static final int LAST_CONTROL = 22;
        private static final int FIRST_CONTROL = 21;

        @NonNull public final TraversalHost host;

        public TraversalHandler(@NonNull final TraversalHost host) {
            this.host = host;
        }

        @Override
        public final void handleMessage(@NonNull final Message msg) {
            if (host == null) {
                return;
            }

            final int what = msg.what;
            // The host must be a NavigationEventHandler; any other TraversalHost implementation
            // fails this cast with a ClassCastException.
            final NavigationEventHandler host = (NavigationEventHandler) this.host;
            final NavigationCursor cursor = host.cursor;
            final SoundAlertPlayer feedbackSounds = host.feedbackSounds;

            switch (what) {
                case FIRST_CONTROL:
                    final ControlTracker controlTracker1 = new ControlTracker();
                    AccessibilityControl firstControl =
                            ControlTraversal.getRootControl(cursor.currentControl);
                    // The walk continues while there is a node, the tracker accepts it, and the
                    // node is not speakable. If the tracker refuses a node, the loop stops on that
                    // node and the cursor moves there even though it is not speakable.
                    while (null != firstControl
                            && controlTracker1.addControl(firstControl)
                            && !ControlHelper.shouldSpeakNode(firstControl)) {
                        firstControl =
                                ControlTraversal.getNextFocusable(firstControl, null, false);
                    }
                    if (firstControl != null) {
                        cursor.moveToControl(firstControl);
                    } else {
                        // Null means the root was missing or the walk ran out of nodes, so
                        // announcement 4 plays and the cursor stays where it is.
                        feedbackSounds.announce(4);
                    }
                    break;

                case LAST_CONTROL:
                    AccessibilityControl lastControl =
                            ControlTraversal.getRootControl(cursor.currentControl);
                    if (null != lastControl) {
                        // Starting from the deepest last child makes the backward walk begin at
                        // the final node of the root's subtree.
                        lastControl = ControlTraversal.getDeepestLastChild(lastControl);
                    }
                    final ControlTracker controlTracker2 = new ControlTracker();
                    while (null != lastControl
                            && controlTracker2.addControl(lastControl)
                            && !ControlHelper.shouldSpeakNode(lastControl)) {
                        lastControl =
                                ControlTraversal.getPreviousFocusable(lastControl, false);
                    }
                    if (lastControl != null) {
                        cursor.moveToControl(lastControl);
                    } else {
                        // No speakable node was reached going backward, so announcement 5 plays
                        // and the cursor does not move.
                        feedbackSounds.announce(5);
                    }
                    break;

                default:
                    // Any message other than 21 or 22 only plays announcement 12.
                    feedbackSounds.announce(12);
                    break;
            }
        }
    }
}
