package accessibility.controls;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility3.LoganCore;
import app.dialogs.SystemUtils;

import java.util.function.Predicate;

/** Helper functions for controls and control trees. */
public final class ControlHelper {
  /** A predicate over control nodes. */
  @FunctionalInterface
  public interface ControlFilter extends Predicate<AccessibilityControl> {
    /** Test if a control satisfies a predicate condition. */
    boolean matches(@Nullable AccessibilityControl node);

    /**
     * Lets a filter be used wherever a Predicate is expected; null is passed to matches unchanged.
     */
    @Override
    default boolean test(@Nullable AccessibilityControl node) {
      return matches(node);
    }
  }

  /** Determines if the node represents an item that is selected right now. */
  public static boolean isSelectedItem(@NonNull AccessibilityControl node, @NonNull LoganCore service) {
    // && binds tighter than ||, so reportAllSelections alone is enough even on Fire TV or for
    // eligible packages. Checkable nodes never count here.
    if (node.isSelected()
        && !node.isInstanceOfClass(Checkable.class)
        && (!SystemUtils.isFireTV() && !SystemUtils.isPackageEligible(node, service)
            || service.getScriptManager().getCurrentEnvironment().reportAllSelections)) {
      // A selected child of a selected parent counts only when it carries collection item info.
      final AccessibilityControl parent = node.getParent();
      return parent == null
          || !parent.isSelected()
          || node.getCollectionItemInfo() != null;
    }
    return false;
  }

  /** Reports whether a particular control is visible and matches our exposure rules. */
  public static boolean isContentNode(@Nullable final AccessibilityControl node) {
    if (node == null) {
      return false;
    }

    // HTML nodes pass even when they are not reported visible.
    if (!(node.isVisibleToUser() || node.isHtml())) {
      return false;
    }

    // Text children of a ViewPager with several children
    if (node.getPrimaryRole() == ControlRole.Text) {
      final AccessibilityControl parent = node.getParent();
      // The class name is compared as a string, so subclasses or other ViewPager classes do not
      // qualify.
      if (parent != null
          && parent.getChildCount() > 1
          && TextUtils.equals(parent.getClassName(), "android.support.v4.view.ViewPager")) {
        return true;
      }
    }

    if (isInteractive(node)) {
      return true;
    }

    // A node is a deepest container when it is a collection item, is scrollable and has a parent,
    // or sits directly in a non-Spinner AdapterView, ScrollView or HorizontalScrollView. A root
    // node qualifies only as a collection item.
    boolean isDeepestContainer = node.getCollectionItemInfo() != null;
    if (!isDeepestContainer) {
      final AccessibilityControl parent = node.getParent();
      if (parent == null) {
        isDeepestContainer = false;
      } else if (node.isScrollable()) {
        isDeepestContainer = true;
      } else {
        // Classes that are containers that we consider to be scrollable
        final Class<?>[] SUPPORTED_SCROLL_TYPES = {
          AdapterView.class, ScrollView.class, HorizontalScrollView.class,
        };

        boolean parentScrollable = false;
        for (final Class<?> clazz : SUPPORTED_SCROLL_TYPES) {
          if (clazz != null && parent.isInstanceOfClass(clazz)) {
            parentScrollable = true;
            break;
          }
        }

        // Spinner extends AdapterView, so it has to be excluded explicitly.
        if (parentScrollable && !parent.isInstanceOfClass(Spinner.class)) {
          isDeepestContainer = true;
        }
      }
    }

    if (isDeepestContainer && isUnlabeledContainer(node)) {
      return true;
    }

    // Sliders and number pickers count as content even without interactive flags.
    final ControlRole role = node.getPrimaryRole();
    return role == ControlRole.Slider || role == ControlRole.NumberPicker;
  }

  /** Reports whether the control is interactive. */
  public static boolean isInteractive(@Nullable final AccessibilityControl node) {
    if (node == null) {
      return false;
    }

    boolean hasInteractiveFlag = node.isClickable();
    hasInteractiveFlag = hasInteractiveFlag || node.isLongClickable();
    hasInteractiveFlag = hasInteractiveFlag || node.isFocusable();

    return hasInteractiveFlag ||
      hasAnyAction(node,
        AccessibilityNodeInfo.ACTION_FOCUS,
        AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT,
        AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT);
  }

  /** Reports whether a particular control is considered to be a container of items. */
  public static boolean isScrollContainer(@Nullable final AccessibilityControl node) {
    return (node != null) && (node.getChildCount() > 0) && node.isScrollable();
  }

  /**
   * Reports whether the control is checkable, has a label, or has a visible descendant that
   * counts as such.
   */
  public static boolean isUnlabeledContainer(@NonNull final AccessibilityControl node) {
    // Returns true when the node is checkable, has a label, has one of the listed HTML roles, or
    // has a visible non-content child that meets the same test.
    boolean hasText =
      node.isCheckable() || !TextUtils.isEmpty(node.getLabel());
    if (hasText) {
      return true;
    }

    if (node.isHtml()) {
      // Only certain HTML roles count on their own
      final int ordinal = node.getPrimaryRole().ordinal();
      return ordinal == 4
        || ordinal == 11
        || ordinal == 15
        || ordinal == 8
        || ordinal == 9;
    } else {
      for (int i = 0, size = node.getChildCount(); i < size; ++i) {
        final AccessibilityControl child = node.getChild(i);

        // A container is considered to have identity if it has a reachable speakable descendant
        if (child != null && child.isVisibleToUser() && !isContentNode(child)) {
          if (isUnlabeledContainer(child)) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /** Reports whether a particular control should be spoken. */
  public static boolean shouldSpeakNode(@Nullable final AccessibilityControl node) {
    if (node == null) {
      return false;
    }
    // The start node goes in first, so the parent recursion below never returns to it.
    final ControlTracker guard = new ControlTracker();
    guard.addControl(node);
    return isSpeakableSubtree(node, guard);
  }

  /**
   * Reports whether a control is speakable according to subtree. Consults the tree to determine if
   * a control is speakable.
   */
  public static boolean isSpeakableSubtree(@NonNull AccessibilityControl node, @NonNull ControlTracker guard) {
    // If a control is the only node on screen we should speak it
    if (node.isOnlyNodeInWindow()) {
      return true;
    }
    if (!node.isSpeakable()) {
      return false;
    }
    if (!(node.isVisibleToUser() || node.isHtml())) {
      return false;
    }
    // Content nodes are decided here and never consult their ancestors.
    if (isContentNode(node)) {
      return node.getChildCount() == 0
        || isUnlabeledContainer(node)
        || node.getPrimaryRole() == ControlRole.NumberPicker;
    }

    // A non-content node is spoken only when it has a label and its ancestor matched by
    // contentNodeFilter is not speakable itself. With no such ancestor, the label alone decides.
    final AccessibilityControl parent = ControlTraversal.getParentMatching(node, contentNodeFilter);
    final CharSequence label = node.getLabel();

    if (parent == null && !TextUtils.isEmpty(label)) {
      return true;
    }

    // A false from guard.addControl makes the node unspoken and ends the recursion.
    return parent != null
      && guard.addControl(parent)
      && !isSpeakableSubtree(parent, guard)
      && !TextUtils.isEmpty(label);
  }

  /** Determine if any of the provided action flags are set on the provided node. */
  public static boolean hasAnyAction(@NonNull AccessibilityControl node, @NonNull int... flags) {
    // Each flag is tested as a bit mask against the action bits; an empty flag list gives false.
    final int node_AccessibilityActions = node.getActions();
    for (int flag : flags) {
      if ((flag & node_AccessibilityActions) != 0)
        return true;
    }
    return false;
  }

  /** A null node is not visible. */
  public static boolean isVisible(@Nullable AccessibilityControl node) {
    return node != null && node.isVisibleToUser();
  }

  public static final DepthBoundary contentNodeFilter = new DepthBoundary(1);
  public static final DepthBoundary scrollContainerFilter = new DepthBoundary(2);
  public static final DepthBoundary speakableFilter = new DepthBoundary(3);
  public static final DepthBoundary forwardScrollableFilter = new DepthBoundary(4);
  public static final DepthBoundary backwardScrollableFilter = new DepthBoundary(5);

  public static final class NodeEqualityFilter implements ControlFilter {
    @Nullable public final AccessibilityControl node;

    public NodeEqualityFilter(@Nullable AccessibilityControl node) {
      this.node = node;
    }

    @Override
    public final boolean matches(@Nullable AccessibilityControl node) {
      // Compares references, not equals; a filter holding null matches only null.
      return this.node == node;
    }
  }
}
