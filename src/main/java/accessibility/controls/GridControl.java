/*
 * Wraps a keyboard grid node as a Grid control that does not speak its role. It forwards each
 * view-selected event to the cache as a posted callback. The nested factory names the one class
 * this control is built for.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;

import com.amazon.logan.controls.AccessibilityNodeInfoControl;

public final class GridControl extends AccessibilityNodeInfoControl {

    public GridControl(@NonNull AccessibilityNodeInfo source, @NonNull LoganCore service) {
        super(source, service, ControlRole.Grid);
        this.speakRole = false;
    }

    @Override
    public void processViewSelectedEvent(AccessibilityEvent event) {
        // A copy is posted instead of the incoming event, since an event handed to this method may
        // be recycled once it returns.
        AccessibilityEvent selectionChanged = AccessibilityEvent.obtain(event);
        cache.postCallback(24, this, selectionChanged);
    }

    public static final class GridFactory implements NodeControlFactory {

        public static final GridFactory INSTANCE = new GridFactory();

        @NonNull
        @Override
        public String[] getSupportedClassNames() {
            return new String[] {
                    "com.amazon.tv.keyboardlibrary.AmazonKeyboard"
            };
        }

        @NonNull
        @Override
        public AccessibilityNodeInfoControl createControl(@NonNull AccessibilityNodeInfo source,
                                                         @NonNull LoganCore service) {
            return new GridControl(source, service);
        }
    }
}
