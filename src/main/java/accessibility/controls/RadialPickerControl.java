/*
 * Wraps the touch-helper nodes of a radial time picker with the Unknown role and drops them from
 * traversal-order links by returning null for both traversal neighbours. Its direct children are
 * built with this same factory, so every nested level of direct children beneath it becomes a
 * radial picker control too.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class RadialPickerControl extends AccessibilityNodeInfoControl {

	public static final class RadialPickerFactory implements NodeControlFactory {
		public static final RadialPickerFactory INSTANCE = new RadialPickerFactory();

		@Override
		@NonNull
		public String[] getSupportedClassNames() {
			return new String[]{"android.widget.RadialTimePickerView$RadialPickerTouchHelper"};
		}

		@Override
		@NonNull
		public AccessibilityNodeInfoControl createControl(
				@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
			return new RadialPickerControl(node, service);
		}
	}

	public RadialPickerControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
		super(node, service, ControlRole.Unknown);
	}

	@Nullable
	@Override
	public AccessibilityControl getTraversalBefore() {
		return null;
	}

	@Nullable
	@Override
	public AccessibilityControl getTraversalAfter() {
		return null;
	}

	@NonNull
	@Override
	public NodeControlFactory getChildFactory(@NonNull AccessibilityNodeInfo rawNode) {
		// Direct children of this picker are built with this control's own factory
		NodeControlFactory factory;
		AccessibilityNodeInfo parent = rawNode.getParent();
		// When the child's parent matches this control's checksum, the child gets
		// RadialPickerFactory, and since that control applies the same rule, its own children do
		// too; other nodes use the cache's lookup.
		if (getCheckSum(parent) == checkSum()) {
			factory = RadialPickerFactory.INSTANCE;
		} else {
			factory = cache.getControlFactory(rawNode);
		}
		// The parent from getParent is released here, after the comparison.
		if (parent != null) {
			parent.recycle();
		}
		return factory;
	}
}
