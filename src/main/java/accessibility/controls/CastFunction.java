/*
 * Casts each stream element to TableCellControl, whatever the kind; RowSearch maps with it after
 * TypeFilter has kept only cells.
 */
package accessibility.controls;

import java.util.function.Function;

public final class CastFunction implements Function {
    public final int kind;

    public CastFunction(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        switch (this.kind) {
            default:
                return (TableCellControl) TableCellControl.class.cast((AccessibilityControl) obj);
        }
    }
}
