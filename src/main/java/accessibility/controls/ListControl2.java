/*
 * Represents list views as a List control that neither speaks its role nor is spoken itself, and
 * its children get factories from the cache's general lookup. View-selected events are forwarded
 * as posted callbacks only while the list holds focus. The nested factory decides which view
 * classes map here.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import app.dialogs.SystemUtils;

import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class ListControl2 extends AccessibilityNodeInfoControl {

    public ListControl2(@NonNull AccessibilityNodeInfo source, @NonNull LoganCore service) {
        super(source, service, ControlRole.List);
        this.speakRole = false;
    }

    @NonNull
    @Override
    public NodeControlFactory getChildFactory(@NonNull AccessibilityNodeInfo node) {
        return this.cache.getControlFactory(node);
    }

    @Override
    public boolean isSpeakable() {
        return false;
    }

    @Override
    public void processViewSelectedEvent(AccessibilityEvent event) {

        // A selection inside an unfocused list is dropped. When the list is focused, the event is
        // copied before posting, since the incoming one may be recycled after this method returns.
        if (this.isFocused()) {
            AccessibilityEvent copy = AccessibilityEvent.obtain(event);
            this.cache.postCallback(24, this, copy);
        }
    }

    public static final class ListFactory implements NodeControlFactory {

        public static final ListFactory INSTANCE = new ListFactory();

        @NonNull
        @Override
        public String[] getSupportedClassNames() {
            // With table navigation enabled, GridView is left out here; TableControl.TableFactory
            // names GridView.
            return SystemUtils.isTableNavigationEnabled() ?  new String[] {
                    android.widget.ListView.class.getName() } :
                    new String[] {
                            android.widget.GridView.class.getName(),
                            android.widget.ListView.class.getName() };
        }

        @NonNull
        @Override
        public AccessibilityNodeInfoControl createControl(@NonNull AccessibilityNodeInfo source,
                                                          @NonNull LoganCore service) {
            return new ListControl2(source, service);
        }
    }
}
