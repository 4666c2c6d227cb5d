/*
 * Filters controls with one of eight ControlHelper tests chosen by level, and any other level
 * falls back to a looser combined test.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

// Selects one of several control tests by number
public final class DepthBoundary implements ControlHelper.ControlFilter {

	public final int level;

	public DepthBoundary(int level) {
		this.level = level;
	}

	@Override
	public boolean matches(AccessibilityControl root) {
		// Levels 4 and 5 add a scroll action check on top of the level 2 scroll-container test.
		// Any level outside 1 to 8, such as 0 or -1, accepts nodes that should be spoken or that
		// have more than one child.
		switch (level) {
			default: {
				boolean debug = DebugFlags.enabled;
				return ControlHelper.shouldSpeakNode(root) || root != null && root.getChildCount() > 1;
			}
			case 1:
				return ControlHelper.isContentNode(root);
			case 2:
				return ControlHelper.isScrollContainer(root);
			case 3:
				return ControlHelper.shouldSpeakNode(root);
			case 4:
				return ControlHelper.isScrollContainer(root)
						&& ControlHelper.hasAnyAction(root, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
			case 5:
				return ControlHelper.isScrollContainer(root)
						&& ControlHelper.hasAnyAction(root, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
			case 6:
				// Level 6 calls refresh on the control, so this test has a side effect and is true
				// only when the refresh succeeds.
				return root != null && root.refresh();
			case 7: {
				boolean debug = DebugFlags.enabled;
				return root != null && root.getCollectionInfo() != null;
			}
			case 8: {
				boolean debug = DebugFlags.enabled;
				return root != null && root.getCollectionItemInfo() != null;
			}
		}
	}
}
