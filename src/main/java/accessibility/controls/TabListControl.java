/*
 * Container control for tab widgets that turns its direct children into tab controls.
 * getChildFactory reads the child node's parent and compares its checksum with this control's. On
 * a match it uses TabControl's factory, and otherwise the service's class-based lookup. It then
 * recycles the parent node it obtained.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TabWidget;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class TabListControl extends AccessibilityNodeInfoControl {
    public TabListControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
        super(node, service, ControlRole.TabList);
    }

    @Override
    public final @NonNull NodeControlFactory getChildFactory(@NonNull AccessibilityNodeInfo childNode) {
        AccessibilityNodeInfo parentNode = childNode.getParent();
        // Only a direct child, whose parent checksum equals this control's, becomes a tab; deeper
        // descendants get whatever the service maps their class to.
        NodeControlFactory factory = AccessibilityNodeInfoControl.getCheckSum(parentNode) == this.checkSum()
                ? TabControl.Factory.INSTANCE
                : this.cache.getControlFactory(childNode);

        // The checksum is taken before recycling, since a recycled node must not be read; a null
        // parent is skipped.
        if (parentNode != null)
            parentNode.recycle();

        return factory;
    }

    /**
     * Stateless shared factory for TabWidget and one other navigation bar class name.
     */
    public static final class Factory implements NodeControlFactory {
        public static final Factory INSTANCE = new Factory();

        @Override
        @NonNull
        public final String[] getSupportedClassNames() {
            return new String[] {
                    TabWidget.class.getName(),
                    "com.amazon.tv.launcher.ui.details.tvzero.TvZeroNavBar"
            };
        }

        @Override
        @NonNull
        public final AccessibilityNodeInfoControl createControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
            return new TabListControl(node, service);
        }
    }
}
