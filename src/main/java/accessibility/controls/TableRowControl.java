/*
 * Decides how a table row's children are built. A child with collection item info, inside an
 * enclosing TableControl, goes to that table's cell factory; any other child uses the cache's
 * usual factory. The shared Factory instance creates the rows.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

/**
 * A row of a table. It is not spoken itself; its items become cells of the enclosing table.
 */
public final class TableRowControl extends AccessibilityNodeInfoControl {
    public TableRowControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
        super(node, service);
    }

    @NonNull
    @Override
    public NodeControlFactory getChildFactory(@NonNull AccessibilityNodeInfo child) {
        // Null when no ancestor matches, as for a row outside any table, so every child then falls
        // back to the cache's factory.
        TableControl table = (TableControl) ControlTraversal.getParentMatching(this, new ClassPredicate(TableControl.class, 4));
        if (table != null && child.getCollectionItemInfo() != null) {
            return table.cellFactory;
        }
        return this.cache.getControlFactory(child);
    }

    @Override
    public boolean isSpeakable() {
        return false;
    }

    public static final class Factory implements NodeControlFactory {
        /**
         * Factory keeps no state, so one shared instance serves every row.
         */
        public static final Factory INSTANCE = new Factory();

        @NonNull
        @Override
        public AccessibilityNodeInfoControl createControl(@NonNull AccessibilityNodeInfo node, @NonNull LoganCore service) {
            return new TableRowControl(node, service);
        }
    }
}
