/*
 * Tests whether a table cell lies on a given line before a bound. Mode 0 matches labeled cells
 * whose rows cover index and that end at or before column otherIndex. Mode 1 does the same with
 * rows and columns swapped, and any other mode defers to TableCellControl.coversCell.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.function.Predicate;

public final class CellPredicate implements Predicate {

    public final int mode;
    public final int index;
    public final int otherIndex;

    public CellPredicate(int position, int otherPosition, int mode) {
        this.mode = mode;
        this.index = position;
        this.otherIndex = otherPosition;
    }

    @Override
    public boolean test(Object candidateObject) {
        int positionToCompare = this.index;
        switch (this.mode) {
            case 0: {
                AccessibilityControl candidateControl = (AccessibilityControl)candidateObject;
                // A null candidate, missing item info or a null label fails. Example: a cell at
                // row 3 with row span 2, and at column 0 with column span 2, matches index 4 with
                // otherIndex 2, since it covers rows 3 and 4 and ends at column 2.
                AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo = candidateControl != null ? candidateControl.getCollectionItemInfo() : null;
                return collectionItemInfo != null && candidateControl.getLabel() != null && positionToCompare >= collectionItemInfo.getRowIndex() && positionToCompare < collectionItemInfo.getRowIndex() + collectionItemInfo.getRowSpan() && collectionItemInfo.getColumnIndex() + collectionItemInfo.getColumnSpan() <= this.otherIndex;
            }
            case 1: {
                AccessibilityControl candidateControl = (AccessibilityControl)candidateObject;
                AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo = candidateControl != null ? candidateControl.getCollectionItemInfo() : null;
                return collectionItemInfo != null && candidateControl.getLabel() != null && positionToCompare >= collectionItemInfo.getColumnIndex() && positionToCompare < collectionItemInfo.getColumnIndex() + collectionItemInfo.getColumnSpan() && collectionItemInfo.getRowIndex() + collectionItemInfo.getRowSpan() <= this.otherIndex;
            }
            default: {
                // This branch casts to TableCellControl and reads the cell directly, so it expects
                // a non-null TableCellControl.
                TableCellControl candidateControl = (TableCellControl)candidateObject;
                AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo = candidateControl.getCollectionItemInfo();
                return collectionItemInfo != null && TableCellControl.coversCell(collectionItemInfo, positionToCompare, this.otherIndex);
            }
        }
    }
}
