/*
 * Holds the custom accessibility actions of the node that has focus, which GranularityMenuManager
 * rebuilds and reads. The state is the ordered action list, the index of the action to perform and
 * whether a click action is present.
 */
package app.accessibility2;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.amazon.logan.LoganAccessibilityService;

import java.util.concurrent.CopyOnWriteArrayList;

public final class CustomActionState {

    @NonNull
    public final CopyOnWriteArrayList<AccessibilityNodeInfo.AccessibilityAction> actions;
    /**
     * Index into actions of the action a granularity action performs; updateNode resets it to 0
     * whenever it rebuilds the list.
     */
    public int actionIndex;
    public boolean hasClickAction;

    @NonNull
    public final Context context;

    @WorkerThread
    public CustomActionState(@NonNull final LoganAccessibilityService context) {
        super();

        // A copy-on-write list, so readers on other threads can iterate it while updateNode clears
        // and refills it.
        actions = new CopyOnWriteArrayList<>();
        this.context = context;
        actionIndex = 0;
        hasClickAction = false;
    }

    /**
     * @return true if this node has custom actions attached to it.
     */
    @AnyThread
    public final boolean hasActions() {
        return !actions.isEmpty();
    }
}
