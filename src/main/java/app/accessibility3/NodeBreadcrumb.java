package app.accessibility3;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlTracker;
import app.dialogs.BuildUtils;

import java.util.ArrayDeque;

/**
 * Trail of node descriptions from the root down to a node, used to find the node again in a node tree.
 */
public final class NodeBreadcrumb {

    public static final boolean DEBUG = BuildUtils.isDevBuild;

    /** The breadcrumb trail. */
    @NonNull
    public final ArrayDeque<String> breadcrumbs = new ArrayDeque<>();

    /**
     * Walks up through parents, pushing each description, so the deque head is the root's and the
     * tail is the starting node's. The tracker ends the walk on a repeated node.
     */
    public NodeBreadcrumb(@NonNull AccessibilityControl node) {
        final ControlTracker visited = new ControlTracker();
        while (node != null) {
            if (visited.addControl(node)) {
                breadcrumbs.push(describeNode(node));
                node = node.getParent();
            } else {
                break; // Stop at a node that was already visited.
            }
        }
    }

    /**
     * The first popped crumb is matched against node's children, not node itself. Crumbs are
     * consumed, so a breadcrumb can be searched only once. Only the first matching child is
     * followed, with no backtracking. Returns the deepest match, or null if no child matches.
     */
    @Nullable
    public final AccessibilityControl findNode(@NonNull AccessibilityControl node, @NonNull ControlTracker visited) {
        AccessibilityControl found = null;
        if (!breadcrumbs.isEmpty() && visited.addControl(node)) {
            // Pop the topmost node off the breadcrumb trail.
            String target = breadcrumbs.pop();
            AccessibilityControl child;
            // Find the child with the same description.
            for (int index = 0; index < node.getChildCount(); index++) {
                child = node.getChild(index);
                if (child != null) {
                    String hash = describeNode(child);
                    if (hash.equals(target)) {
                        // Continue to find node from this child until out of breadcrumbs.
                        found = findNode(child, visited);
                        if (found == null) {
                            found = child;
                        }
                        break; // No continuing sibling search, now further down the tree.
                    }
                }
            }
        }
        return found;
    }

    /**
     * Describes a node by its screen bounds, primary role, child count and label for comparison.
     */
    @NonNull
    public static String describeNode(@NonNull AccessibilityControl node) {
        // Bounds (0,10)-(100,50) with three children give "0#100#50#10#role#3#label". Nodes equal
        // in all these fields cannot be told apart.
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        return rect.left
                +"#"+rect.right
                +"#"+rect.bottom
                +"#"+rect.top
                +"#"+node.getPrimaryRole()
                +"#"+node.getChildCount()
                +"#"+node.getLabel();
    }

    @Override
    @NonNull
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Breadcrumb: ");
        for (String crumb : breadcrumbs) {
            builder.append(" HashKey ").append(crumb);
        }
        return builder.toString();
    }
}
