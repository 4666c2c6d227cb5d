/*
 * Declares what a control in the accessibility tree exposes: parent and child navigation, node
 * properties and state, actions, usage hints and braille output, while also receiving braille
 * callbacks through BrailleObject.Callback. A few members have defaults that implementations
 * override only when they differ: speech and content updates are on, gestures are not handled, and
 * the child factory and state description are null. getLabel, getExtra and getExtraString are
 * built from other getters, so an implementation that answers getContentDescription, getText and
 * getExtras gets them without further code.
 */
package accessibility.controls;

import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import accessibility.tasks.InputSource;
import com.amazon.logan.braille.BrailleObject;

import java.util.HashMap;
import java.util.List;

public interface AccessibilityControl extends BrailleObject.Callback {

	long checkSum();

	boolean checkValid();

	default boolean isSpeakable() {
		return true;
	}

	@Nullable
	AccessibilityControl getParent();

	int getChildCount();

	@Nullable
	AccessibilityControl getChild(int index);

	@Nullable
	default NodeControlFactory getChildFactory(@NonNull AccessibilityNodeInfo info) {
		return null;
	}

	void setIndexInParent(int index);

	int getIndexInParent();

	@Nullable
	CharSequence getPackageName();

	@Nullable
	CharSequence getClassName();

	boolean isHeading();

	boolean shouldSpeakRole();

	@Nullable
	default CharSequence getLabel() {
		CharSequence label = getContentDescription();

		if (label == null) {
			label = getText();
		}
		return label;
	}

	@Nullable
	CharSequence getContentDescription();

	int getWindowId();

	@Nullable
	String getViewIdResourceName();

	@Nullable
	AccessibilityWindowInfo getWindow();

	@Nullable
	AccessibilityNodeInfo.CollectionInfo getCollectionInfo();

	@Nullable
	AccessibilityNodeInfo.CollectionItemInfo getCollectionItemInfo();

	boolean isEditable();

	boolean isFocusable();

	boolean isAccessibilityFocused();

	boolean isFocused();

	boolean isScrollable();

	String getExpanded();

	@Nullable
	AccessibilityControl[] findControlsByViewId(String viewId);

	@Nullable
	AccessibilityControl findFocus(int focus);

	@Nullable
	AccessibilityNodeInfo.RangeInfo getRangeInfo();

	boolean isCheckable();

	boolean isChecked();

	boolean isInList();

	boolean isSelected();

	boolean isClickable();

	boolean isLongClickable();

	boolean isEnabled();

	boolean performAction(int action, Bundle arguments);

	boolean performAction(int action);

	default boolean processGesture(int gesture) {
		return false;
	}

	boolean isInTable();

	boolean refresh();

	void recycle();

	int getActions();

	@Nullable
	List<AccessibilityNodeInfo.AccessibilityAction> getActionList();

	HashMap<InputSource, String> getAutoUsageHints();

	HashMap<InputSource, String> getUsageHints();

	boolean isVisibleToUser();

	void getBoundsInParent(Rect bounds);

	void getBoundsInScreen(Rect bounds);

	ControlRole getPrimaryRole();

	@Nullable
	CharSequence getText();

	int getTextSelectionStart();

	int getTextSelectionEnd();

	default boolean shouldSpeakContentUpdates() {
		return true;
	}

	boolean isInstanceOfClass(@NonNull Class<?> clazz);

	@Nullable
	default Object getExtra(@NonNull String key) {
		BaseBundle extras = getExtras();
		return extras != null && extras.containsKey(key) ? extras.get(key) : null;
	}

	@Nullable
	default String getExtraString(@NonNull String key) {
		Object extra = getExtra(key);
		return extra instanceof String ? (String)extra : null;
	}

	@Nullable
	Bundle getExtras();

	@Nullable
	AccessibilityControl getTraversalBefore();

	@Nullable
	AccessibilityControl getTraversalAfter();

	@Nullable
	AccessibilityControl getLabelFor();

	@Nullable
	AccessibilityControl getLabeledBy();

	boolean isHtml();

	boolean isOnlyNodeInWindow();

	int getLiveRegion();

	@RequiresApi
	@Nullable
	default CharSequence getStateDescription() {
		return null;
	}

	BrailleObject[] getBrailleObjects();

	default void onFocusChange(@Nullable AccessibilityControl prev, @Nullable AccessibilityControl current) {}
}
