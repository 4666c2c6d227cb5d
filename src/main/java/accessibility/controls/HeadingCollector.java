/*
 * Gathers the HeadingCell instances from a stream of table cells into a list the caller supplies,
 * and skips other cells. The list is shared, so repeated passes append to it.
 */
package accessibility.controls;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class HeadingCollector implements Consumer<TableCellControl> {
    public final int mode;
    public final ArrayList<HeadingCell> matches;

    public HeadingCollector(ArrayList<HeadingCell> matches, int mode) {
        this.mode = mode;
        this.matches = matches;
    }

    @Override
    public void accept(TableCellControl tableCellControl) {
        // Both branches add in the same way, so mode does not change the result.
        switch (mode) {
            case 0:
                if (tableCellControl instanceof HeadingCell)
                    matches.add((HeadingCell)tableCellControl);
                return;
            default:
                if (tableCellControl instanceof HeadingCell)
                    matches.add((HeadingCell)tableCellControl);
        }
    }
}
