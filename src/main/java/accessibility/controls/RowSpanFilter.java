/*
 * Keeps only table cells that end before a row limit: the row index plus the row span must be
 * below limit, and cells without collection item info are dropped.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.function.Predicate;

public final class RowSpanFilter implements Predicate {
    public final int limit;

    public RowSpanFilter(int limit) {
        this.limit = limit;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo = ((TableCellControl) obj).getCollectionItemInfo();
        boolean matches = false;
        if (collectionItemInfo != null) {
            int rowIndex = collectionItemInfo.getRowIndex();
            // Example: with limit 5, a cell at row 2 spanning 2 rows ends at 4 and passes, while
            // one spanning 3 rows ends at 5 and fails.
            if (rowIndex + collectionItemInfo.getRowSpan() < this.limit) {
                matches = true;
            }
        }
        return matches;
    }
}
