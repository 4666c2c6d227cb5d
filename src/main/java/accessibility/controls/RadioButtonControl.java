/*
 * Wraps RadioButton nodes by reusing CheckBoxControl's behaviour and braille output under the
 * RadioButton role, selected through the three-argument constructor.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class RadioButtonControl extends CheckBoxControl {

	public static final class RadioButtonFactory implements NodeControlFactory {
		public static final RadioButtonFactory INSTANCE = new RadioButtonFactory();

		@Override
		@NonNull
		public String[] getSupportedClassNames() {
			return new String[]{RadioButton.class.getName()};
		}

		@Override
		@NonNull
		public AccessibilityNodeInfoControl createControl(
				@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
			return new RadioButtonControl(node, service);
		}
	}

	public RadioButtonControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
		// CheckBoxControl ignores the 0; any int selects the RadioButton role, and the braille
		// prefix still shows the checked cell.
		super(node, service, 0);
	}
}
