/*
 * Finds the table cell at a given column in the row just above the anchor cell (mode 0) or just
 * below it (any other mode). It climbs to the container that scopes the search and streams cells
 * backward or forward from there through TypeFilter, CastFunction, CollectionItemConsumer and
 * ReferencePredicate. It then takes whatever the consumer left in a shared reference. The result
 * is null when the anchor lacks item info, when the target row falls outside the table, or when
 * the walk passes the row without a covering cell. When TableCellControl.DEBUG is set, a Deadline
 * is created first and checked in finally, including after the early breaks.
 */
package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import app.dialogs.Deadline;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntFunction;

public final class RowSearch implements IntFunction {
    public final int mode;
    public final TableCellControl anchor;

    public RowSearch(int mode, TableCellControl anchor) {
        this.mode = mode;
        this.anchor = anchor;
    }

    @Override // java.util.function.IntFunction
    public final Object apply(int value) {
        TableCellControl result = null;
        TableCellControl cell = this.anchor;
        // root starts as the anchor and may be replaced by a container that scopes the walk.
        AccessibilityControl root = cell;
        switch (this.mode) {
            case 0:
                Deadline deadline;
                if (TableCellControl.DEBUG) {
                    deadline = new Deadline();
                } else {
                    deadline = null;
                }
                try {
                    TableControl table = cell.table;
                    AccessibilityNodeInfo.CollectionItemInfo itemInfo = cell.getCollectionItemInfo();
                    if (itemInfo == null) {
                        // A break inside the try still runs the finally block, so the deadline
                        // check happens on this path too.
                        break;
                    }
                    // Example: an anchor at row 4 searches row 3; an anchor at row 0 gives -1 and
                    // returns null, as does any negative column.
                    int refRow = itemInfo.getRowIndex() - 1;
                    if (refRow < 0 || value < 0) {
                        break;
                    } else {
                        AtomicReference<Object> table2 = new AtomicReference<>(null);
                        Objects.toString(table);
                        // Climb to the nearest ancestor that is the table or a list, unless that is the table itself.
                        root = ControlTraversal.getParentMatching(root, new ControlMatcher(table, 1));
                        // When the nearest match is the table itself, the walk starts from the
                        // anchor cell instead.
                        if (root == table) {
                            root = cell;
                        }
                        // Walks backward from root within the table, with an iterator filter that
                        // rejects TableCellControl.
                        TableCellControl.ReverseCellIterator iterator = new TableCellControl.ReverseCellIterator(root, table, new NodeTypeFilter(3));
                        // Walk back over the cells until one covers the row above, or the search has passed that row.
                        ControlTraversal.streamFrom(root, iterator)
                                .filter(new TypeFilter(4))
                                .map(new CastFunction(2))
                                .peek(new CollectionItemConsumer(refRow, value, table2, 1))
                                .anyMatch(new ReferencePredicate(table2, 1));

                        // The reference may hold the marker string instead of a cell, so only a
                        // TableCellControl becomes the result.
                        if (table2.get() instanceof TableCellControl)
                            result = (TableCellControl) table2.get();
                    }
                } finally {
                    if (deadline != null)
                        deadline.check();
                }
                break;
            default:
                Deadline deadline1;
                if (TableCellControl.DEBUG) {
                    deadline1 = new Deadline();
                } else {
                    deadline1 = null;
                }
                try {
                    TableControl table3 = cell.table;
                    AccessibilityNodeInfo.CollectionItemInfo itemInfo2 = cell.getCollectionItemInfo();
                    if (itemInfo2 == null) {
                        break;
                    }
                    // Requires a real row position and a positive span. Example: a cell at row 2
                    // spanning 2 rows searches row 4.
                    if (itemInfo2.getRowIndex() >= 0 && itemInfo2.getRowSpan() > 0) {
                        int refRow2 = itemInfo2.getRowIndex() + itemInfo2.getRowSpan();
                        AccessibilityNodeInfo.CollectionInfo tableInfo = table3.getCollectionInfo();
                        // The row count bounds the target: in a 5-row table row 4 is searched but
                        // row 5 returns null, and a table without collection info also returns
                        // null.
                        if (tableInfo != null && refRow2 < tableInfo.getRowCount()) {
                            AtomicReference<Object> table22 = new AtomicReference<>(null);
                            table3.toString();
                            // Climb to the nearest ancestor that is the table or a list.
                            AccessibilityControl ancestor = ControlTraversal.getParentMatching(root, new ControlMatcher(table3, 2));
                            // When no container is found, or it is the table itself, the walk
                            // starts from the anchor.
                            if (ancestor != null && ancestor != table3) {
                                // Start from the first match below that ancestor, or keep the cell we started from.
                                root = (AccessibilityControl) ControlTraversal.streamFrom(ancestor, new TableCellControl.ForwardCellIterator(ancestor, table3, new NodeTypeFilter(4)))
                                        .findFirst().orElse(root);
                            }
                            // Walks forward from the chosen start, with an iterator filter that
                            // rejects TableCellControl.
                            TableCellControl.ForwardCellIterator iterator2 = new TableCellControl.ForwardCellIterator(root, table3, new NodeTypeFilter(5));
                            ControlTraversal.streamFrom(root, iterator2)
                                    .filter(new TypeFilter(5))
                                    .map(new CastFunction(3))
                                    .peek(new CollectionItemConsumer(refRow2, value, table22, 2))
                                    // Stops at the first match, or once the search has passed the row.
                                    .anyMatch(new ReferencePredicate(table22, 2));

                            // As in the upward search, a marker string left in the reference
                            // yields null.
                            if (table22.get() instanceof TableCellControl)
                                result = (TableCellControl) table22.get();
                        }
                    }
                } finally {
                    if (deadline1 != null)
                        deadline1.check();
                }
                break;
        }
        return result;
    }
}
