package app.dialogs;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Comparator;

/**
 * Implements a {@link Comparator} that compares {@link AccessibilityNodeInfo} objects by their
 * location on screen, top-left to bottom-right. Instances of this class can be used to sort a
 * collection of nodes into the order in which they appear on screen.
 */
public final class NodeBoundsComparator implements Comparator<AccessibilityNodeInfo> {
  static {
    boolean debug = app.accessibility3.SystemPropertyConfig.ENABLED;
  }

  /**
   * Scratch rectangles reused by every compare() call, so one instance must not sort on two
   * threads at once.
   */
  public final @NonNull Rect firstBounds = new Rect();
  public final @NonNull Rect secondBounds = new Rect();

  @Override
  @SuppressWarnings({"unused", "ConditionCoveredByFurtherCondition"})
  public int compare(@Nullable AccessibilityNodeInfo first, @Nullable AccessibilityNodeInfo second) {
    // Nulls are allowed; two nulls compare equal and a single null sorts before any node.
    if (first == null || second == null) {
      if (first == null && second == null) {
        return 0;
      } else {
        // Nulls sort first.
        return first == null ? -1 : 1;
      }
    }

    final Rect firstBounds = this.firstBounds;
    first.getBoundsInScreen(firstBounds);
    final Rect secondBounds = this.secondBounds;
    second.getBoundsInScreen(secondBounds);
    // Orders by center row first, then by center column. For example, centers (300, 50) and (10,
    // 80) sort the first one earlier because its y is smaller.
    if (firstBounds.centerY() < secondBounds.centerY()) {
      return -1;
    }
    if (firstBounds.centerY() > secondBounds.centerY()) {
      return 1;
    }
    if (firstBounds.centerX() < secondBounds.centerX()) {
      return -1;
    }
    if (firstBounds.centerX() > secondBounds.centerX()) {
      return 1;
    }
    // Different nodes with the same center compare equal, so a sorted set keeps only one of them.
    return 0;
  }
}
