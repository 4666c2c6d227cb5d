/*
 * Tab control that announces itself on selection and lets braille keys move focus between tabs.
 * notifyControlRefreshed speaks when the control reports selected while the refresh result is null
 * or not selected. The spoken phrase is built from the tab's label or its children's labels, and
 * speech starts only after the lock is released. Two key codes call moveToAdjacentTab to move past
 * the last or first tab in the parent. Two others step to the next or previous sibling, and every
 * other key goes to the base class. Factory maps an action bar tab and a material navigation bar
 * item to this control.
 */
package accessibility.controls;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.R;
import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

public final class TabControl extends AccessibilityNodeInfoControl {
    public TabControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
        super(node, service, ControlRole.Tab);
    }

    // Announces the tab once it has become selected.
    @Override
    public final void notifyControlRefreshed(@Nullable AccessibilityNodeInfo refreshResult) {
        super.notifyControlRefreshed(refreshResult);

        if ((refreshResult == null || !refreshResult.isSelected()) && isSelected()) {
            SpeechManager speechManager = this.cache.speechManager;
            // Utterances go through an ActionConsumer bound to the speech manager; speak is called
            // separately once the lock is released.
            ActionConsumer utteranceConsumer = new ActionConsumer(0, speechManager);
            boolean utteranceAdded = false;
            synchronized (this) {
                // The validity check and the label reads share the lock so the node cannot change
                // between them; an invalid control speaks nothing.
                if (checkValid()) {
                    StringBuilder labelBuilder = new StringBuilder();

                    CharSequence label = getLabel();
                    if (!TextUtils.isEmpty(label)) {
                        labelBuilder.append(label);
                    } else {
                        // Example: with no label and children labelled "Home" and "3 new", the
                        // phrase uses "Home 3 new"; null children and empty labels add no extra
                        // spaces.
                        int childCount = getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            AccessibilityControl child = getChild(i);
                            if (child == null)
                                continue;

                            CharSequence childLabel = child.getLabel();
                            if (!TextUtils.isEmpty(childLabel)) {
                                if (labelBuilder.length() > 0)
                                    labelBuilder.append(' ');

                                labelBuilder.append(childLabel);
                            }
                        }
                    }

                    // The joined label fills the single format argument; an empty builder still
                    // produces an utterance.
                    String utterance = String.format(service.getString(R.string.speak_selected_tab), labelBuilder);
                    utteranceConsumer.accept(new Utterance(utterance));
                    utteranceAdded = true;
                }
            }

            if (utteranceAdded)
                speechManager.speak();
        }
    }

    /**
     * Forward finds the last non-null tab in the parent, then the next focusable control after it.
     * Backward finds the first non-null tab, then the previous focusable control before it.
     */
    public final void moveToAdjacentTab(boolean forward) {
        LoganCore service = this.cache;
        AccessibilityControl parent = this.getParent();
        AccessibilityControl newSibling = null;
        // Start from the last tab when moving forward and from the first tab when moving backward.
        int childCount = parent != null ? parent.getChildCount() : 0;
        // Example: with 4 tabs, forward scans indices 3, 2, 1, 0 and backward scans 0 to 3,
        // stopping at the first non-null child.
        int startIndex = forward ? childCount - 1 : 0;
        // With no parent, childCount is 0, so startIndex equals endIndex in both directions and
        // the loop never dereferences parent.
        int endIndex = forward ? -1 : childCount;
        int step = forward ? -1 : 1;
        for (int i = startIndex; i != endIndex; i += step) {
            AccessibilityControl newSiblingCandidate = parent.getChild(i);
            if (newSiblingCandidate == null)
                continue;

            newSibling = newSiblingCandidate;
            break;
        }

        // If we have a valid tab, continue the focus search past it.
        if (newSibling != null) {
            newSibling = forward
                    ? ControlTraversal.getNextFocusable(newSibling, null, false)
                    : ControlTraversal.getPreviousFocusable(newSibling, false);
        }

        if (newSibling == null) {
            // When nothing is found, an alert plays instead of a focus move: 5 for forward and 4
            // for backward, the same codes used by the sibling keys below.
            service.soundAlertPlayer.announce(forward ? 5 : 4);
        } else {
            service.setAccessibilityFocus(newSibling);
        }
    }

    @Override
    public final boolean processBrailleKeys(int keyPressMax) {
        LoganCore service = this.cache;
        // Each of the four codes handled here reports the key as consumed, whether or not focus
        // moved.
        switch (keyPressMax) {
            case 257:
                moveToAdjacentTab(false);
                return true;
            case 264:
                moveToAdjacentTab(true);
                return true;
            case 288:
                AccessibilityControl parent = this.getParent();
                // Takes the first non-null sibling after this tab; when none exists, or there is
                // no parent, alert 5 plays.
                int startIndex = this.getIndexInParent() + 1;
                int childCount = parent != null? parent.getChildCount() : 0;
                AccessibilityControl newSibling = null;
                for (int i = startIndex; newSibling == null && i < childCount; i++)
                    newSibling = parent.getChild(i);

                if (newSibling == null) {
                    service.soundAlertPlayer.announce(5);
                } else {
                    service.setAccessibilityFocus(newSibling);
                }

                return true;
            case 260:
                parent = this.getParent();
                newSibling = null;
                // Scans backward from the sibling just before this tab and stops at the first
                // non-null child; at index 0 nothing is found and alert 4 plays.
                startIndex = this.getIndexInParent();
                for (int i = startIndex - 1; newSibling == null && i >= 0; i--)
                    newSibling = parent.getChild(i);

                if (newSibling == null) {
                    service.soundAlertPlayer.announce(4);
                } else {
                    service.setAccessibilityFocus(newSibling);
                }

                return true;
            default:
                return super.processBrailleKeys(keyPressMax);
        }
    }

    /**
     * Stateless shared factory; each call wraps the given node in a new TabControl.
     */
    public static final class Factory implements NodeControlFactory {
        public static final Factory INSTANCE = new Factory();

        @Override
        @NonNull
        public final String[] getSupportedClassNames() {
            return new String[] {
                    "android.app.ActionBar$Tab",
                    "com.google.android.material.navigation.NavigationBarItemView"
            };
        }

        @Override
        @NonNull
        public final AccessibilityNodeInfoControl createControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
            return new TabControl(node, service);
        }
    }
}
