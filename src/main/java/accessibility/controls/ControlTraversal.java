package accessibility.controls;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Spliterator;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Static helpers for walking control trees. */
public final class ControlTraversal {
  /** Get the root (topmost) ancestor of the control. */
  @AnyThread
  @Nullable
  public static AccessibilityControl getRootControl(@Nullable final AccessibilityControl startNode) {
    if (startNode == null) {
      return null;
    }

    AccessibilityControl control = startNode;
    AccessibilityControl parent = control.getParent();
    ControlTracker guard = new ControlTracker();

    // Stops at the first node the guard rejects, so a cyclic parent chain returns a node inside
    // the cycle instead of looping.
    while (parent != null && guard.addControl(control)) {
      control = parent;
      parent = control.getParent();
    }
    return control;
  }

  /** Get the last viable child of a control. */
  @AnyThread
  @Nullable
  public static AccessibilityControl getLastChild(@NonNull final AccessibilityControl control) {
    // Null children are skipped from the end; if no child is non-null, the result is null.
    for (int i = control.getChildCount() - 1; i >= 0; --i) {
      final AccessibilityControl child = control.getChild(i);
      if (child != null) {
        return child;
      }
    }
    return null;
  }

  /** Streams the values produced by repeatedly applying the operator, starting from the node. */
  @AnyThread
  public static Stream streamFrom(
    @Nullable AccessibilityControl node, @NonNull UnaryOperator operator) {
    // The starting node is not part of the stream. The operator decides the direction, and the
    // stream ends at its first null.
    SeedIterable iterable = new SeedIterable(node, operator);
    Spliterator spliterator = iterable.spliterator();
    return StreamSupport.stream(spliterator, false);
  }

  /** The control itself when it is a table cell, otherwise the nearest table cell that holds it. */
  @Nullable
  @AnyThread
  public static TableCellControl findTableCell(@NonNull AccessibilityControl node) {
    if (node instanceof TableCellControl) {
      return (TableCellControl) node;
    }

    // getParentMatching starts at the parent, so the instanceof check above is the only one that
    // covers the node itself.
    return ((TableCellControl)
      getParentMatching(node, new ClassPredicate(TableCellControl.class, 0)));
  }

  /** The nearest table that holds the control. */
  @Nullable
  @AnyThread
  public static TableControl findTable(@Nullable AccessibilityControl node) {
    return (TableControl) getParentMatching(node, new ClassPredicate(TableControl.class, 4));
  }

  /**
   * Walks up from the node and returns the first one that matches the predicate, stopping at a
   * node that matches the boundary.
   */
  @Nullable
  @AnyThread
  public static AccessibilityControl findAncestorMatching(
    @Nullable AccessibilityControl node, @NonNull ControlHelper.ControlFilter predicate,
    @Nullable DepthBoundary boundary) {
    if (node == null) {
      return null;
    }

    ControlTracker guard = new ControlTracker();

    // The start node is tested first. A node matching the boundary is neither tested nor returned;
    // the walk ends with null there, and also on a node the guard rejects.
    while (guard.addControl(node)) {
      if (predicate.matches(node)) {
        return node;
      }

      node = node.getParent();
      if (boundary != null
        && boundary.matches(node)) {
        node = null;
      }

      if (node == null) {
        return node;
      }
    }

    return null;
  }

  @Nullable
  @AnyThread
  public static AccessibilityControl getParentMatching(
    @Nullable AccessibilityControl node, @Nullable ControlHelper.ControlFilter predicate) {
    if (node == null) {
      return null;
    }

    // A null predicate means the immediate parent, whatever it is.
    if (predicate == null) {
      return node.getParent();
    } else {
      return findAncestorMatching(node.getParent(), predicate, null);
    }
  }


  /**
   * Pick the last reachable descendant. Returns the receiver node if there are no childs.
   */
  @AnyThread
  @Nullable
  public static AccessibilityControl getDeepestLastChild(@Nullable AccessibilityControl node) {
    if (node == null) {
      return null;
    } else {
      AccessibilityControl last = node;
      // Follows the last non-null child at each level; a node without children is returned as it
      // is.
      while (node != null) {
        node = getLastChild(last = node);
      }
      return last;
    }
  }

  /**
   * Find the control that follows the node in traversal order, not going past the stop node.
   * Children are skipped when ignoreChild is set.
   */
  @AnyThread
  @Nullable
  public static AccessibilityControl getNextFocusable(
      @Nullable AccessibilityControl node, @Nullable AccessibilityControl stop, boolean ignoreChild) {
    if (node == null || !node.refresh()) {
      return null;
    }

    // Move to the next page of a paged control before leaving it
    if (node instanceof SegmentContainer) {
      // Paging comes before children. With 3 segments at position 1, this moves to 2 and returns
      // the same node; at position 2, traversal leaves the control.
      final SegmentNavigator state = ((SegmentContainer) node).getNavigator();
      if (state != null) {
        final SegmentContainer owner = state.container;
        if (owner != null
            && state.position < owner.getSegments().size() - 1
            && state.container.getSegments().size() > 1) {
          final SegmentContainer current = state.container;
          if (current != null) {
            state.reachedEnd = true;
            state.position = Math.min(state.position + 1, current.getSegments().size() - 1);
          }
          return node;
        }
      }
    }

    final AccessibilityControl traversalBefore = node.getTraversalBefore();
    // A node with only a traversalBefore target jumps there before its children; a node pointing
    // at itself ends traversal instead of looping.
    if (traversalBefore != null && node.getTraversalAfter() == null) {
      return node != traversalBefore ? traversalBefore : null;
    }

    if (!ignoreChild) {
      for (int i = 0, childCount = node.getChildCount(); i < childCount; ++i) {
        final AccessibilityControl nextChild = node.getChild(i);
        if (nextChild != null && nextChild.refresh()) {
          return nextChild;
        }
      }
    }

    // Descendants of stop are still visited, but nothing after it.
    if (node == stop) {
      return null;
    }

    // With both traversal targets set, children come first and traversalBefore comes afterwards.
    if (traversalBefore != null) {
      return node != traversalBefore ? traversalBefore : null;
    }

    final ControlTracker guard = new ControlTracker();
    AccessibilityControl parent;
    // Climbs the ancestors looking for the next sibling that refreshes; the guard ends the climb
    // on a repeated parent.
    for (; node != stop; node = parent) {
      parent = node.getParent();
      if (parent == null) {
        return null;
      }

      final int childCount = parent.getChildCount();
      int index = node.getIndexInParent();
      // -1 means the node is not among its parent's children, so there is no sibling position to
      // continue from.
      if (index == -1) {
        Log.w("ControlIterator", "Couldn't find control in its parent in next()");
        return null;
      }

      while (++index < childCount) {
        final AccessibilityControl nextSibling = parent.getChild(index);
        if (nextSibling != null && nextSibling.refresh()) {
          return nextSibling;
        }
      }

      if (!guard.addControl(parent)) {
        return null;
      }
    }

    return null;
  }

  /**
   * Find the control that precedes the node in traversal order. Paged controls are not stepped
   * back when ignoreChild is set.
   */
  @AnyThread
  @Nullable
  public static AccessibilityControl getPreviousFocusable(@Nullable AccessibilityControl node, boolean ignoreChild) {
    if (node == null) {
      return null;
    }

    // Move to the previous page of a paged control before leaving it
    if (!ignoreChild && node instanceof SegmentContainer) {
      // ignoreChild suppresses only page stepping here; the descent into children below still
      // happens.
      final SegmentNavigator state = ((SegmentContainer) node).getNavigator();
      if (state != null) {
        final SegmentContainer owner = state.container;
        if (owner != null && state.position > 0 && owner.getSegments().size() > 1) {
          if (state.container != null) {
            state.reachedEnd = true;
            state.position = Math.max(state.position - 1, 0);
          }
          return node;
        }
      }
    }

    // Checked before refresh, so a node that fails to refresh can still follow its traversalAfter
    // link.
    final AccessibilityControl traversalAfter = node.getTraversalAfter();
    if (traversalAfter != null) {
      return node != traversalAfter ? traversalAfter : null;
    }

    if (!node.refresh()) {
      return null;
    }

    final AccessibilityControl parent = node.getParent();
    if (parent == null) {
      return null;
    }

    final int indexInParent = node.getIndexInParent();
    if (indexInParent == -1) {
      Log.w("ControlIterator", "Couldn't find control in its parent in prev()");
      return null;
    }

    boolean found = false;
    for (int index = indexInParent - 1; !found && index >= 0; --index) {
      final AccessibilityControl sibling = parent.getChild(index);
      if (sibling != null && sibling.refresh()) {
        found = true;
        node = sibling;
      }
    }

    // When there is no refreshable earlier sibling, the parent comes before the node.
    if (!found) {
      return parent;
    }

    // Descend to the deepest last child of the previous sibling
    final ControlTracker guard = new ControlTracker();
    guard.addControl(node);
    boolean exhausted;
    do {
      exhausted = true;
      // Each level takes the last child that is non-null, accepted by the guard and refreshable;
      // the descent stops at a level with none.
      for (int index = node.getChildCount() - 1; index >= 0; --index) {
        final AccessibilityControl lastChild = node.getChild(index);
        if (lastChild != null && guard.addControl(lastChild) && lastChild.refresh()) {
          exhausted = false;
          node = lastChild;
          break;
        }
      }
    } while (node.getChildCount() != 0 && !exhausted);

    return node;
  }
}
