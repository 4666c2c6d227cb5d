/*
 * Wraps CheckBox and CheckedTextView nodes with the CheckBox role, and through a second
 * constructor serves as the base for radio buttons with the RadioButton role. Braille output is
 * two objects: a four-cell prefix whose second cell reflects the checked state, followed by the
 * label.
 */
package accessibility.controls;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.braille.BrailleObject;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public class CheckBoxControl extends AccessibilityNodeInfoControl {

	public static final class CheckBoxFactory implements NodeControlFactory {
		public static final CheckBoxFactory INSTANCE = new CheckBoxFactory();

		@Override
		@NonNull
		public String[] getSupportedClassNames() {
			return new String[]{CheckBox.class.getName(), CheckedTextView.class.getName()};
		}

		@Override
		@NonNull
		public AccessibilityNodeInfoControl createControl(
				@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
			return new CheckBoxControl(node, service);
		}
	}

	public CheckBoxControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
		super(node, service, ControlRole.CheckBox);
	}

	/**
	 * The int argument is never read; this overload differs from the other constructor only in
	 * assigning the RadioButton role, which RadioButtonControl uses.
	 */
	public CheckBoxControl(AccessibilityNodeInfo node, LoganCore service, int unused) {
		super(node, service, ControlRole.RadioButton);
	}

	@Override
	public final synchronized void updateBrailleObjects() {
		CharSequence label = getLabel();
		StringBuilder builder = new StringBuilder();

		// The prefix is four code points: a fixed cell, the state cell, another fixed cell and a
		// blank cell, e.g. a checked box gives 10295, 10273, 10302, 10240.
		builder.appendCodePoint(10295);

		// Checked mark or blank braille cell
		if (this.isChecked()) {
			builder.appendCodePoint(10273);
		} else {
			builder.appendCodePoint(10240);
		}
		builder.appendCodePoint(10302);
		builder.appendCodePoint(10240);

		final BrailleObject braillePrefix;
		// Exactly two objects are expected; any other count, including zero on first use, rebuilds
		// the list so index 1 exists for the label.
		if (this.brailleObjects.size() != 2) {
			this.brailleObjects.clear();
			braillePrefix = createBrailleObject();
			createBrailleObject();
		} else {
			braillePrefix = this.brailleObjects.get(0);
		}

		braillePrefix.setDots(builder.toString());

		BrailleObject brailleLabel = this.brailleObjects.get(1);
		if (!TextUtils.isEmpty(label)) {
			// The label gets a trailing space, e.g. "Agree" becomes "Agree "; an empty or null
			// label sets null, unlike ButtonControl which sets an empty string.
			brailleLabel.setText(label.toString() + " ");
		} else {
			brailleLabel.setText(null);
		}
		this.brailleDirty = false;
	}
}
