/*
 * Wraps ToggleButton nodes with the ToggleButton role, with a factory that maps that class name to
 * this type; all other behaviour comes from the base control.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class ToggleButtonControl extends AccessibilityNodeInfoControl {

	public static final class ToggleButtonFactory implements NodeControlFactory {
		public static final ToggleButtonFactory INSTANCE = new ToggleButtonFactory();

		@Override
		@NonNull
		public String[] getSupportedClassNames() {
			return new String[]{ToggleButton.class.getName()};
		}

		@Override
		@NonNull
		public AccessibilityNodeInfoControl createControl(
				@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
			return new ToggleButtonControl(node, service);
		}
	}

	public ToggleButtonControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
		super(node, service, ControlRole.ToggleButton);
	}
}
