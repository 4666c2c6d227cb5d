/*
 * Supplies the filter that RowSearch hands to the cell iterators, with kinds 3 and 5 for the cell
 * walks and kind 4 for finding a list beneath an ancestor. The result depends only on the runtime
 * type of the control, never on its state.
 */
package accessibility.controls;

/**
 * Accept rule per kind: 4 accepts only ListControl2, 9 accepts anything, and every other kind
 * rejects TableCellControl.
 */
public final class NodeTypeFilter implements TableCellControl.ControlFilter {
    public final int kind;

    public NodeTypeFilter(int kind) {
        this.kind = kind;
    }

    @Override // accessibility.controls.TableCellControl.ControlFilter
    public final boolean test(Object obj) {
        boolean result;
        // Every kind casts obj to AccessibilityControl, so a non-control argument throws
        // ClassCastException, even under kind 9.
        switch (this.kind) {
            case 0:
                result = !(((AccessibilityControl) obj) instanceof TableCellControl);
                break;
            case 1:
                result = !(((AccessibilityControl) obj) instanceof TableCellControl);
                break;
            case 2:
                result = !(((AccessibilityControl) obj) instanceof TableCellControl);
                break;
            case 3:
                result = !(((AccessibilityControl) obj) instanceof TableCellControl);
                break;
            case 4:
                // Example: kind 4 accepts a ListControl2 even if it is also a cell, while kind 3
                // accepts any ListControl2 that is not a cell.
                result = ((AccessibilityControl) obj) instanceof ListControl2;
                break;
            case 5:
                result = !(((AccessibilityControl) obj) instanceof TableCellControl);
                break;
            case 6:
                result = !(((AccessibilityControl) obj) instanceof TableCellControl);
                break;
            case 7:
                result = !(((AccessibilityControl) obj) instanceof TableCellControl);
                break;
            case 8:
                result = !(((AccessibilityControl) obj) instanceof TableCellControl);
                break;
            case 9:
                AccessibilityControl accessibilityControl = (AccessibilityControl) obj;
                // A null obj also passes here, since casting null does not throw; kinds that test
                // against TableCellControl accept null as well.
                result = true;
                break;
            default:
                result = !(((AccessibilityControl) obj) instanceof TableCellControl);
                break;
        }
        return result;
    }
}
