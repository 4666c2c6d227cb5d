/*
 * Wraps window root nodes with the Window role and no role speech; its factory builds a
 * PipWindowTextControl instead when the node's window is in picture-in-picture mode. An event can
 * be attached whose class name overrides the node's, and recycling the control also recycles that
 * event. Only the picture-in-picture subclass reports itself speakable.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public class WindowControl extends AccessibilityNodeInfoControl {

	public static final class WindowFactory implements NodeControlFactory {
		public static final WindowFactory INSTANCE = new WindowFactory();

		@NonNull
		@Override
		public AccessibilityNodeInfoControl createControl(
				@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
			AccessibilityWindowInfo window = node.getWindow();
			// A null window counts as not being in picture-in-picture mode.
			boolean isPiP = window != null && window.isInPictureInPictureMode();

			return !isPiP ? new WindowControl(node, service) : new PipWindowTextControl(node, service);
		}
	}

	// When set, its class name is reported instead of the node's; recycled with this control
	@Nullable
	public AccessibilityEvent pipEvent;

	public WindowControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
		super(node, service, ControlRole.Window);
		speakRole = false;
	}

	@Nullable
	@Override
	public final synchronized CharSequence getClassName() {
		if (!checkValid()) {
			return null;
		}

		// Read into a local once so the null check and the call use the same event even if
		// pipEvent is reassigned in between.
		AccessibilityEvent event = pipEvent;
		return event != null ? event.getClassName() : super.getClassName();
	}

	@Override
	public boolean isSpeakable() {
		return this instanceof PipWindowTextControl;
	}

	@Override
	public final void recycle() {
		super.recycle();

		// The event is released after the node and the field is cleared, so a second recycle call
		// does not recycle it again.
		AccessibilityEvent event = pipEvent;
		if (event != null) {
			event.recycle();
			pipEvent = null;
		}
	}
}
