/*
 * Ancestor filter for ControlTraversal.getParentMatching. Kinds 0 to 3 treat the stored control as
 * the table itself. Any other kind treats it as a table cell and compares against that cell's
 * table field. RowSearch uses kinds 1 and 2 to find the container that scopes its cell walk.
 */
package accessibility.controls;

import com.amazon.logan.controls.AccessibilityNodeInfoControl;

/**
 * Matches the given table or any ListControl2.
 */
public final class ControlMatcher implements ControlHelper.ControlFilter {
    public final int kind;
    public final AccessibilityNodeInfoControl control;

    public ControlMatcher(AccessibilityNodeInfoControl control, int kind) {
        this.kind = kind;
        this.control = control;
    }

    @Override // accessibility.controls.ControlHelper.ControlFilter
    public final boolean matches(AccessibilityControl accessibilityControl) {
        boolean matches = false;
        // The cast depends on kind, so the stored control must be a TableControl for kinds 0 to 3
        // and a TableCellControl for every other kind.
        switch (this.kind) {
            case 0:
                // The table is compared by reference identity, not equals; any list control
                // matches, whatever it belongs to.
                if (accessibilityControl == ((TableControl) this.control) || (accessibilityControl instanceof ListControl2)) {
                    matches = true;
                }
                return matches;
            case 1:
                if (accessibilityControl == ((TableControl) this.control) || (accessibilityControl instanceof ListControl2)) {
                    matches = true;
                }
                return matches;
            case 2:
                if ((accessibilityControl instanceof ListControl2) || accessibilityControl == ((TableControl) this.control)) {
                    matches = true;
                }
                return matches;
            case 3:
                if (accessibilityControl == ((TableControl) this.control) || (accessibilityControl instanceof ListControl2)) {
                    matches = true;
                }
                return matches;
            default:
                if (accessibilityControl == ((TableCellControl) this.control).table || (accessibilityControl instanceof ListControl2)) {
                    matches = true;
                }
                return matches;
        }
    }
}
