/*
 * Wraps edit-text nodes, choosing the EditableText role only when the class name is exactly
 * EditText and Text otherwise, and turns role speech off. It reports the control as not focusable,
 * not editable and not speakable, whatever the node says. Its factory lists no supported class
 * names; NumberPickerControl returns it for its direct children.
 */
package accessibility.controls;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class EditTextControl extends AccessibilityNodeInfoControl {

	public static final class EditTextFactory implements NodeControlFactory {
		public static final EditTextFactory INSTANCE = new EditTextFactory();

		@Override
		@NonNull
		public AccessibilityNodeInfoControl createControl(
				@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
			return new EditTextControl(node, service);
		}
	}

	public EditTextControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
		super(node, service);

		// Compared by exact name, so a subclass such as android.widget.AutoCompleteTextView gets
		// the Text role.
		this.primaryRole = TextUtils.equals(getClassName(), EditText.class.getName())
				? ControlRole.EditableText : ControlRole.Text;
		this.speakRole = false;
	}

	@Override
	public boolean isFocusable() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isSpeakable() {
		return false;
	}
}
