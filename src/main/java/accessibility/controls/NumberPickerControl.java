/*
 * Wraps NumberPicker nodes as focusable, non-scrollable controls whose role is not spoken, adds a
 * touch usage hint that reuses the slider hint string, and makes its direct children plain text
 * controls.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;

import accessibility.tasks.InputSource;
import app.accessibility3.LoganCore;
import com.amazon.logan.R;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class NumberPickerControl extends AccessibilityNodeInfoControl {

	public static final class NumberPickerFactory implements NodeControlFactory {
		public static final NumberPickerFactory INSTANCE = new NumberPickerFactory();

		@Override
		@NonNull
		public String[] getSupportedClassNames() {
			return new String[]{NumberPicker.class.getName()};
		}

		@Override
		@NonNull
		public AccessibilityNodeInfoControl createControl(
				@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
			return new NumberPickerControl(node, service);
		}
	}

	public NumberPickerControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
		super(node, service, ControlRole.NumberPicker);
		speakRole = false;
	}

	@Override
	public boolean isFocusable() {
		return true;
	}

	@Override
	public boolean isScrollable() {
		return false;
	}

	@Override
	@NonNull
	public NodeControlFactory getChildFactory(@NonNull AccessibilityNodeInfo rawNode) {
		// Direct children of this picker become plain text controls
		NodeControlFactory factory;
		// A checksum match between the child's parent and this control identifies rawNode as a
		// direct child; deeper descendants fall back to the cache's usual lookup.
		AccessibilityNodeInfo parent = rawNode.getParent();
		if (getCheckSum(parent) == checkSum()) {
			factory = EditTextControl.EditTextFactory.INSTANCE;
		} else {
			factory = cache.getControlFactory(rawNode);
		}
		// getParent hands back a node this method owns, so it is recycled only after the checksum
		// comparison has used it.
		if (parent != null) {
			parent.recycle();
		}
		return factory;
	}

	@Override
	public final void addUsageHints() {
		autoUsageHints.put(InputSource.Touch, service.getString(R.string.touch_auto_usage_hint_slider));
	}
}
