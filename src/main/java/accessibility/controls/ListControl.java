/*
 * Wraps list nodes with the List role but reports them as not speakable and without role speech,
 * so the list container is not announced by itself. Its factory lists no supported class names.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class ListControl extends AccessibilityNodeInfoControl {

	public static final class ListFactory implements NodeControlFactory {
		public static final ListFactory INSTANCE = new ListFactory();

		@Override
		@NonNull
		public AccessibilityNodeInfoControl createControl(
				@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
			return new ListControl(node, service);
		}
	}

	public ListControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
		super(node, service, ControlRole.List);
	}

	@Override
	public boolean isSpeakable() {
		return false;
	}

	@Override
	public boolean shouldSpeakRole() {
		return false;
	}
}
