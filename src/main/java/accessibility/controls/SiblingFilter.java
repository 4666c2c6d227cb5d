/*
 * Always accepts the anchor cell. Any other cell is accepted only when it is not a heading and the
 * items list is not empty at the time of the test.
 */
package accessibility.controls;

import java.util.ArrayList;
import java.util.function.Predicate;

public final class SiblingFilter implements Predicate<TableCellControl>{

    public final ArrayList items;
    public final TableCellControl anchor;

    public SiblingFilter(TableCellControl anchor, ArrayList items) {
        this.anchor = anchor;
        this.items = items;
    }

    @Override
    public boolean test(TableCellControl candidate) {
        return candidate == this.anchor || (!items.isEmpty() && !candidate.isHeading());
    }
}
