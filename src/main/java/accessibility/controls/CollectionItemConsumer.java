/*
 * Inspects each table cell that passes a stream's peek step and records the result of a
 * row-and-column search in a shared AtomicReference. A cell covering the target row and column is
 * stored. A cell whose row shows the search has moved past the target stores the marker string
 * "went too far" instead. Kinds 0 and 1 walk upward, so a row index below the target means it was
 * passed. Kind 2 and any other kind walk downward, so a row index above the target means it was
 * passed. RowSearch pairs this with ReferencePredicate, which ends the stream once the reference
 * is set.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class CollectionItemConsumer implements Consumer {
    public final int kind;
    public final int row;
    public final int column;
    /**
     * Slot read by the stream's anyMatch predicate; it stays null until a cell or the marker
     * string is stored, so readers must check the type.
     */
    public final AtomicReference result;

    public CollectionItemConsumer(int row, int column, AtomicReference result, int kind) {
        this.kind = kind;
        this.row = row;
        this.column = column;
        this.result = result;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        Object found;
        switch (this.kind) {
            case 0:
                TableCellControl tableCellControl = (TableCellControl) obj;
                AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo = tableCellControl.getCollectionItemInfo();
                // Cells without collection item info are passed over and leave the result
                // untouched.
                if (collectionItemInfo != null) {
                    if (TableCellControl.coversCell(collectionItemInfo, this.row, this.column)) {
                        found = tableCellControl;
                    } else {
                        // Example: searching row 3 upward, a non-covering cell at row 5 or row 3
                        // lets the search continue, but one at row 2 shows row 3 was skipped.
                        if (collectionItemInfo.getRowIndex() >= this.row) {
                            return;
                        }
                        collectionItemInfo.getRowIndex();
                        collectionItemInfo.getColumnIndex();
                        found = "went too far";
                    }
                    this.result.set(found);
                    return;
                }
                return;
            case 1:
                TableCellControl tableCellControl2 = (TableCellControl) obj;
                AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo2 = tableCellControl2.getCollectionItemInfo();
                if (collectionItemInfo2 != null) {
                    if (TableCellControl.coversCell(collectionItemInfo2, this.row, this.column)) {
                        found = tableCellControl2;
                    } else {
                        if (collectionItemInfo2.getRowIndex() >= this.row) {
                            return;
                        }
                        collectionItemInfo2.getRowIndex();
                        collectionItemInfo2.getColumnIndex();
                        found = "went too far";
                    }
                    this.result.set(found);
                    return;
                }
                return;
            case 2:
                TableCellControl tableCellControl3 = (TableCellControl) obj;
                AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo3 = tableCellControl3.getCollectionItemInfo();
                if (collectionItemInfo3 != null) {
                    if (TableCellControl.coversCell(collectionItemInfo3, this.row, this.column)) {
                        found = tableCellControl3;
                    } else {
                        // Mirror of the upward case: searching row 3 downward, non-covering cells
                        // at rows 1 to 3 are passed over and one at row 4 ends the search with the
                        // marker.
                        if (collectionItemInfo3.getRowIndex() <= this.row) {
                            return;
                        }
                        collectionItemInfo3.getRowIndex();
                        collectionItemInfo3.getColumnIndex();
                        found = "went too far";
                    }
                    this.result.set(found);
                    return;
                }
                return;
            default:
                TableCellControl tableCellControl4 = (TableCellControl) obj;
                AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo4 = tableCellControl4.getCollectionItemInfo();
                if (collectionItemInfo4 != null) {
                    if (TableCellControl.coversCell(collectionItemInfo4, this.row, this.column)) {
                        found = tableCellControl4;
                    } else {
                        if (collectionItemInfo4.getRowIndex() <= this.row) {
                            return;
                        }
                        collectionItemInfo4.getRowIndex();
                        collectionItemInfo4.getColumnIndex();
                        found = "went too far";
                    }
                    this.result.set(found);
                    return;
                }
                return;
        }
    }
}
