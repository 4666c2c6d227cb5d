/*
 * Wraps TextView nodes; the factory assigns the Heading or Text role and picks a spannable
 * subclass when the node has clickable spans, and role speech is off for the Text and Link roles.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import app.accessibility3.LoganCore;
import app.dialogs.JapaneseHelper;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public class TextControl extends AccessibilityNodeInfoControl {

	@VisibleForTesting
	public static final class TextFactory implements NodeControlFactory {
		@VisibleForTesting
		public static final TextFactory INSTANCE = new TextFactory();

		@Override
		@NonNull
		public String[] getSupportedClassNames() {
			return new String[]{TextView.class.getName()};
		}

		@Override
		@NonNull
		public AccessibilityNodeInfoControl createControl(
				@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
			// The role is decided before the class, so a heading with a clickable span becomes a
			// SpannableTextControl with the Heading role.
			ControlRole role = isHeadingNode(node) ? ControlRole.Heading : ControlRole.Text;
			return JapaneseHelper.hasClickableSpan(node)
					? new SpannableTextControl(node, service, role) : new TextControl(node, service, role);
		}
	}

	public TextControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service, @NonNull ControlRole role) {
		super(node, service, role);
	}

	@Override
	public final boolean shouldSpeakRole() {
		return getPrimaryRole() != ControlRole.Text && getPrimaryRole() != ControlRole.Link;
	}
}
