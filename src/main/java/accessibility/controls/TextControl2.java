/*
 * Plain-text control whose role is never spoken and which reports itself as not speakable. Its
 * factory ignores the TableControl passed to its constructor and builds a new TextControl2 for
 * each node. Unlike the other factories here, it does not override getSupportedClassNames.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class TextControl2 extends AccessibilityNodeInfoControl {
    public TextControl2(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
        super(node, service, ControlRole.Text);
    }

    @Override
    public final boolean shouldSpeakRole() {
        return false;
    }

    @Override
    public final boolean isSpeakable() {
        return false;
    }

    public static final class Factory implements NodeControlFactory {
        public Factory(TableControl supporter) {}

        @Override
        @NonNull
        public final AccessibilityNodeInfoControl createControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
            return new TextControl2(node, service);
        }
    }
}
