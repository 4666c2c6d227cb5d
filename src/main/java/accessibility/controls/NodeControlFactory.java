/*
 * Defines how a control is built from a raw accessibility node, with the class names a factory
 * handles defaulting to none.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

@FunctionalInterface
public interface NodeControlFactory {
	/**
	 * An empty array means the factory claims no class names, as with the edit-text, list and
	 * window factories.
	 */
	@NonNull
	default String[] getSupportedClassNames() {
		return new String[0];
	}

	@Nullable
	AccessibilityNodeInfoControl createControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service);
}
