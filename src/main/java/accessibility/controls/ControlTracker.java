/*
 * Collects controls in a set during a walk of the tree, so a control met twice reports false; in
 * dev builds each repeat is also logged with a stack trace.
 */
package accessibility.controls;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialogs.BuildUtils;

import java.util.HashSet;

// Remembers visited controls so that a corrupted node tree is noticed
public final class ControlTracker {

	public static final boolean traceEnabled = BuildUtils.isDevBuild;

	@NonNull
	public final HashSet<AccessibilityControl> seenControls;

	public ControlTracker() {
		seenControls = new HashSet<>();
	}

	public boolean addControl(@Nullable AccessibilityControl control) {
		// Duplicates are judged by the controls' equals and hashCode; a null control is accepted
		// once like any other element.
		boolean result = seenControls.add(control);

		if (!result && traceEnabled) {
			Log.w("CheckControl", "already seen control " + control, new Throwable("corrupted node tree"));
		}
		return result;
	}

	public void clearControls() {
		seenControls.clear();
	}
}
