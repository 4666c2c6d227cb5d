/*
 * Moves accessibility focus from one control to the next and watches each move with a one-second
 * timeout. advance promotes nextNode to currentNode, posts callback 13 with the previous node, and
 * requests focus on the new node. Success enters state 2, which schedules handler message 1;
 * handleMessage turns that message into state 4 unless reset or advance cancels it first. State 4
 * clears both nodes and plays an alert through the listener's sound player, so listener must be a
 * LoganCore instance because it is cast to one.
 */
package app.accessibility3;

import android.os.Handler;
import android.os.Message;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.controls.AccessibilityControl;

import java.util.concurrent.TimeUnit;

/**
 * Tracks the current accessibility focus node and the node that focus moves to next.
 *
 * <p>States: 1 idle, 2 focus moved and waiting with a timeout, 4 failed or timed out (nodes cleared).</p>
 */
public final class ActionStateMachine implements Handler.Callback {

    public static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(1);

    public @NonNull final LoganCore manager;

    public @NonNull final ActionStateMachine.StateListener listener;

    public @NonNull int state = 1;

    public @NonNull final Handler handler;

    @Nullable
    public AccessibilityControl currentNode;

    @Nullable
    public AccessibilityControl nextNode;

    public ActionStateMachine(@NonNull final LoganCore manager,
                       @NonNull final ActionStateMachine.StateListener listener) {
        this.manager = manager;
        this.listener = listener;
        // The handler binds to the constructing thread's Looper, so timeout messages and
        // handleMessage run on that thread; that thread must have a Looper.
        handler = new Handler(this);
    }

    public void advance() {
        // Entering state 1 first cancels any timeout pending from an earlier move; if nextNode is
        // null, the machine stays in state 1 after the callback.
        setState(1);
        final AccessibilityControl previousNode = currentNode;
        // Set the new node in focus.
        currentNode = nextNode;
        nextNode = null;
        ((LoganCore) listener).postCallback(13, previousNode, null);
        // Handle new node focus.
        final AccessibilityControl node = currentNode;
        if (node != null) {
            // The result of performAction picks between state 2, which arms the timeout, and state
            // 4, which clears both nodes.
            setState((node != null && node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS))
                            ? 2 : 4);
        }
    }

    public synchronized void reset() {
        currentNode = null;
        nextNode = null;
        setState(1);
    }

    @AnyThread
    public void setState(final @NonNull int newState) {
        if (newState == 0) {
            throw new NullPointerException();
        }
        switch (newState) {
            case 1:
                handler.removeMessages(1);
                break;
            case 2:
                handler.removeMessages(1);
                // Start the state timeout timer.
                handler.sendEmptyMessageDelayed(1, TIMEOUT_MS);
                break;
            case 4:
                handler.removeMessages(1);
                ((LoganCore) listener).soundAlertPlayer.announce(12);
                nextNode = null;
                currentNode = null;
                break;
            default:
                break;
        }
        state = newState;
    }

    @Override
    public synchronized boolean handleMessage(@NonNull Message message) {
        switch (message.what) {
            case 1:
                setState(4);
                return true;
            default:
                return false;
        }
    }

    public interface StateListener {}

}
