/*
 * Orders HeadingCell objects by their collection position: by column index when axis is 0, and by
 * row index for any other axis. It is used to sort headings along one table axis.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Comparator;

public final class CellComparator implements Comparator {

    public final int axis;

    public CellComparator(int axis) {
        this.axis = axis;
    }

    public int compare(Object a, Object b) {
        switch (this.axis) {
            case 0: {
                HeadingCell h1 = (HeadingCell)a;
                HeadingCell h2 = (HeadingCell)b;
                int i1 = h1.getCollectionItemInfo().getColumnIndex();
                int i2 = h2.getCollectionItemInfo().getColumnIndex();
                // The difference is negative when the first cell comes earlier: columns 2 and 5
                // give -3, so column 2 sorts first.
                return i1 - i2;
            }
            default: {
                HeadingCell h1 = (HeadingCell)a;
                HeadingCell h2 = (HeadingCell)b;
                int i1 = h1.getCollectionItemInfo().getRowIndex();
                int i2 = h2.getCollectionItemInfo().getRowIndex();
                return i1 -i2;
            }
        }
    }
}
