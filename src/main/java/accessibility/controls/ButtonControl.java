/*
 * Wraps Button and ImageButton nodes as controls with the Button role, with a factory that maps
 * those class names to this type. Clickability is reported whenever the wrapped node is still
 * valid, whatever the node's own clickable flag says. Braille output is three objects: a fixed
 * prefix cell, the label text, and a fixed suffix cell.
 */
package accessibility.controls;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.braille.BrailleObject;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class ButtonControl extends AccessibilityNodeInfoControl {

	public static final class ButtonFactory implements NodeControlFactory {
		public static final ButtonFactory INSTANCE = new ButtonFactory();

		@Override
		@NonNull
		public String[] getSupportedClassNames() {
			return new String[]{Button.class.getName(), ImageButton.class.getName()};
		}

		@Override
		@NonNull
		public AccessibilityNodeInfoControl createControl(
				@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
			return new ButtonControl(node, service);
		}
	}

	public ButtonControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
		super(node, service, ControlRole.Button);
	}

	@Override
	public boolean isClickable() {
		return checkValid();
	}

	@Override
	public final synchronized void updateBrailleObjects() {
		CharSequence label = getLabel();
		StringBuilder builder = new StringBuilder();

		// Braille cell before the label
		builder.appendCodePoint(10346);
		final BrailleObject braillePrefix;
		if (this.brailleObjects.size() != 3) {
			this.brailleObjects.clear();
			braillePrefix = createBrailleObject();
			createBrailleObject();
			createBrailleObject();
		} else {
			braillePrefix = this.brailleObjects.get(0);
		}
		braillePrefix.setDots(builder.toString());

		// An empty or null label clears the middle object's text.
		if (!TextUtils.isEmpty(label)) {
			BrailleObject brailleLabel = this.brailleObjects.get(1);
			brailleLabel.setText(label.toString());
		} else {
			this.brailleObjects.get(1).setText("");
		}

		// Braille cell after the label
		builder.setLength(0);
		builder.appendCodePoint(10363);
		this.brailleObjects.get(2).setDots(builder.toString());
		// Cleared last, after all three objects hold the current label and cells.
		this.brailleDirty = false;
	}
}
