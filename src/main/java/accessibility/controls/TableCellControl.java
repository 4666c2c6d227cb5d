package accessibility.controls;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility3.ResultMapper;
import app.accessibility3.LoganCore;
import app.dialogs.BuildUtils;

import com.amazon.logan.controls.AccessibilityNodeInfoControl;

import java.util.ArrayList;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A cell of a table. It knows its table and describes its place by the row and column headings
 * that cover it.
 */
public class TableCellControl extends AccessibilityNodeInfoControl {
    public static final boolean DEBUG = BuildUtils.isDevBuild;

    // Cell text made only of white space is spoken as blank.
    public static final Pattern BLANK_PATTERN = Pattern.compile("\\s*");

    @NonNull
    public final TableControl table;

    public TableCellControl(@NonNull AccessibilityNodeInfo source, @NonNull TableControl table,
                            @NonNull LoganCore service, @NonNull ControlRole controlRole) {
        super(source, service, controlRole);
        this.table = table;
    }

    /**
     * True when the item's row and column spans both cover the given row and column.
     */
    public static boolean coversCell(@NonNull AccessibilityNodeInfo.CollectionItemInfo info, int row, int column) {
        return row >= info.getRowIndex() && row < info.getRowIndex() + info.getRowSpan()
                && column >= info.getColumnIndex() && column < info.getColumnIndex() + info.getColumnSpan();
    }

    /**
     * Joins the labels of the row headings to the left of this cell and of the column headings
     * above it. A heading kind that the last move did not leave is left out.
     */
    @NonNull
    public String describeLocation(boolean rowHeadings, boolean columnHeadings,
                                   boolean rowHeadingPrecedes, boolean columnHeadingPrecedes) {
        AccessibilityNodeInfo.CollectionItemInfo info = getCollectionItemInfo();
        StringJoiner joiner = new StringJoiner(" ");
        if (info == null) {
            return joiner.toString();
        }
        if (rowHeadings && !rowHeadingPrecedes) {
            ArrayList<HeadingCell> headings = new ArrayList<>();
            cells().filter(new CellPredicate(info.getRowIndex(), info.getColumnIndex(), 0))
                    .forEach(new HeadingCollector(headings, 0));
            headings.sort(new CellComparator(0));
            headings.stream().map(new ResultMapper(1)).forEach(label -> joiner.add((CharSequence) label));
        }
        if (columnHeadings && !columnHeadingPrecedes) {
            ArrayList<HeadingCell> headings = new ArrayList<>();
            cells().filter(new CellPredicate(info.getColumnIndex(), info.getRowIndex(), 1))
                    .forEach(new HeadingCollector(headings, 1));
            headings.sort(new CellComparator(1));
            headings.stream().map(new ResultMapper(2)).forEach(label -> joiner.add((CharSequence) label));
        }
        return joiner.toString();
    }

    /** Leaving the cell that a row move reached forgets that move, so a later visit reads in full. */
    @Override
    public void onFocusChange(@Nullable AccessibilityControl previous, @Nullable AccessibilityControl current) {
        TableControl.GridPosition position = table.cursor;
        if (previous == this && current != this && position != null && position.element == this) {
            table.cursor = null;
        }
    }

    /** The headings of both kinds that cover this cell. */
    @NonNull
    public String getSummary() {
        return describeLocation(true, true, false, false);
    }

    /** Every cell of the table, in traversal order. */
    @NonNull
    private Stream cells() {
        return ControlTraversal.streamFrom(null, new ForwardCellIterator(null, table, new NodeTypeFilter(0)))
                .filter(new TypeFilter(0))
                .map(new CastFunction(0));
    }

    /** Decides which controls a cell walk goes into. */
    public interface ControlFilter extends Predicate<Object> {
        @Override
        boolean test(Object obj);
    }

    /** Builds the cells of one table; heading items become HeadingCells. */
    public static final class TableControlFactory implements NodeControlFactory {
        @NonNull
        public final TableControl table;

        public TableControlFactory(@NonNull TableControl table) {
            this.table = table;
        }

        @NonNull
        @Override
        public AccessibilityNodeInfoControl createControl(@NonNull AccessibilityNodeInfo source, @NonNull LoganCore service) {
            AccessibilityNodeInfo.CollectionItemInfo info = source.getCollectionItemInfo();
            if (info != null && info.isHeading()) {
                return new HeadingCell(source, table, service, ControlRole.ColumnHeader);
            }
            return new TableCellControl(source, table, service, ControlRole.GridCell);
        }
    }

    /**
     * Steps to the next control of the table in traversal order, going into the children of the
     * table and of the controls the filter accepts. A null argument starts at the start control,
     * or at the table when that is null. The walk ends at the end of the table.
     */
    public static final class ForwardCellIterator implements UnaryOperator<Object> {
        @Nullable
        public final AccessibilityControl start;
        @NonNull
        public final TableControl table;
        @NonNull
        public final ControlFilter filter;

        public ForwardCellIterator(@Nullable AccessibilityControl start, @NonNull TableControl table,
                                   @NonNull ControlFilter filter) {
            this.start = start;
            this.table = table;
            this.filter = filter;
        }

        @Override
        public Object apply(Object obj) {
            AccessibilityControl node = obj != null ? (AccessibilityControl) obj : start != null ? start : table;
            if (node == table || filter.test(node)) {
                for (int i = 0; i < node.getChildCount(); i++) {
                    AccessibilityControl child = node.getChild(i);
                    if (child != null) {
                        return child;
                    }
                }
            }
            ControlTracker guard = new ControlTracker();
            while (node != table && guard.addControl(node)) {
                AccessibilityControl parent = node.getParent();
                if (parent == null) {
                    return null;
                }
                for (int i = node.getIndexInParent() + 1; i > 0 && i < parent.getChildCount(); i++) {
                    AccessibilityControl sibling = parent.getChild(i);
                    if (sibling != null) {
                        return sibling;
                    }
                }
                node = parent;
            }
            return null;
        }
    }

    /**
     * Steps to the previous control of the table in traversal order: the deepest last descendant
     * of the previous sibling, going only into controls the filter accepts, else the parent. The
     * walk ends at the table.
     */
    public static final class ReverseCellIterator implements UnaryOperator<Object> {
        @Nullable
        public final AccessibilityControl start;
        @NonNull
        public final TableControl table;
        @NonNull
        public final ControlFilter filter;

        public ReverseCellIterator(@Nullable AccessibilityControl start, @NonNull TableControl table,
                                   @NonNull ControlFilter filter) {
            this.start = start;
            this.table = table;
            this.filter = filter;
        }

        @Override
        public Object apply(Object obj) {
            AccessibilityControl node = obj != null ? (AccessibilityControl) obj : start;
            if (node == null || node == table) {
                return null;
            }
            AccessibilityControl parent = node.getParent();
            if (parent == null) {
                return null;
            }
            AccessibilityControl previous = null;
            for (int i = node.getIndexInParent() - 1; previous == null && i >= 0; i--) {
                previous = parent.getChild(i);
            }
            if (previous == null) {
                return parent != table ? parent : null;
            }
            ControlTracker guard = new ControlTracker();
            while (filter.test(previous) && guard.addControl(previous)) {
                AccessibilityControl last = ControlTraversal.getLastChild(previous);
                if (last == null) {
                    break;
                }
                previous = last;
            }
            return previous;
        }
    }
}
