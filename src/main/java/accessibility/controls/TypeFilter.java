/*
 * Keeps only TableCellControl instances, whatever the kind; RowSearch applies it before
 * CastFunction so that cast cannot fail.
 */
package accessibility.controls;

import java.util.function.Predicate;

public final class TypeFilter implements Predicate {
    public final int kind;

    public TypeFilter(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        switch (this.kind) {
            default:
                return TableCellControl.class.isInstance((AccessibilityControl) obj);
        }
    }
}
