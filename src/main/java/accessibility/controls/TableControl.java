/*
 * Models a table as a Grid control that owns a copy of its row and column counts. It hands out
 * factories for the rows, captions and cells under it, speaks a title when it gains focus, and
 * moves focus between rows on up and down gestures. getCollectionInfo and filterCollectionInfo
 * share the stored counts under the object's lock. The cursor field keeps the column a vertical
 * move started from. TableFactory chooses between this class and ListControl2 from the node's
 * counts.
 */
package accessibility.controls;

import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.CollectionInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility3.LoganCore;

import com.amazon.logan.R;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

public final class TableControl extends AccessibilityNodeInfoControl {

    @NonNull
    public final TableCellControl.TableControlFactory cellFactory;
    @NonNull
    public final TextControl2.Factory captionFactory;
    @Nullable
    public GridPosition cursor;
    @Nullable
    public AccessibilityNodeInfo.CollectionInfo collectionInfo;

    public TableControl(@NonNull AccessibilityNodeInfo source, @NonNull AccessibilityNodeInfo.CollectionInfo info,
                        @NonNull LoganCore service) {
        super(source, service, ControlRole.Grid);
        // The public CollectionInfo constructor exists from API 30; older releases build the copy
        // with obtain, so the table holds its own counts object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.collectionInfo = new AccessibilityNodeInfo.CollectionInfo(info.getRowCount(), info.getColumnCount(), info.isHierarchical(), info.getSelectionMode());
        } else {
            this.collectionInfo = AccessibilityNodeInfo.CollectionInfo.obtain(info.getRowCount(), info.getColumnCount(), info.isHierarchical(), info.getSelectionMode());
        }

        cellFactory = new TableCellControl.TableControlFactory(this);
        captionFactory = new TextControl2.Factory(this);

    }

    @NonNull
    @Override
    public NodeControlFactory getChildFactory(@NonNull AccessibilityNodeInfo child) {
        String chromeRole = "";
        BaseBundle extras = child.getExtras();
        // A node without extras or without the chromeRole entry yields an empty string, which
        // matches neither case and falls through to the checks below.
        if (extras != null) chromeRole = extras.getString("AccessibilityNodeInfo.chromeRole", "");
        switch (chromeRole) {
            case "row":
                return TableRowControl.Factory.INSTANCE;
            case "caption":
                return captionFactory;
        }
        // Children carrying collection item info become cells of this table, and anything else
        // gets the cache's general factory.
        if (child.getCollectionItemInfo() != null) return cellFactory;
        return this.cache.getControlFactory(child);
    }

    @Nullable
    @Override
    public CollectionInfo getCollectionInfo() {
        synchronized (this) {
            CollectionInfo result = collectionInfo;
            // The base info is fetched only when no copy is stored. filterCollectionInfo then
            // stores it, so later calls return the stored copy.
            if (result == null) {
                result = super.getCollectionInfo();
                if (result != null) {
                    result = filterCollectionInfo(result);
                }
            }
            return result;
        }
    }

    @Nullable
    @Override
    public CollectionInfo filterCollectionInfo(@Nullable CollectionInfo info) {
        CollectionInfo copy = null;
        if (info != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                copy = new CollectionInfo(info.getRowCount(), info.getColumnCount(), info.isHierarchical(), info.getSelectionMode());
            } else {
                copy = CollectionInfo.obtain(info.getRowCount(), info.getColumnCount(), info.isHierarchical(), info.getSelectionMode());
            }
        }
        // The stored field is replaced even when info is null, which clears the copy and makes the
        // next getCollectionInfo fetch again.
        synchronized (this) {
            collectionInfo = copy;
            return copy;
        }
    }

    @Override
    public boolean isSpeakable() { return false; }

    @NonNull
    public String getFullTitle() {
        // Each enclosing table prefixes its own full title, joined by a space: an outer table
        // titled A around this one titled B yields "A B".
        TableControl parent = (TableControl)ControlTraversal.getParentMatching(this, (new ClassPredicate(TableControl.class, 4)));
        String fullTitle = this.getTableTitle();
        return parent != null ? parent.getFullTitle() + " " + fullTitle : fullTitle;
    }

    @Override
    public void onFocusChange(@Nullable AccessibilityControl previousFocus, @Nullable AccessibilityControl newFocus) {
        SpeechManager manager = this.cache.speechManager;
        if (newFocus == this) {
            // An unlabeled table speaks its built title, while a labeled one speaks only the
            // generic table string.
            if (TextUtils.isEmpty(this.getLabel())) {
                String tableTitle = this.getTableTitle();
                manager.addUtterance(new Utterance(tableTitle));
            } else {
                manager.addUtterance(new Utterance(this.service.getString(R.string.table)));
            }
            manager.speak();
        }
    }

    @NonNull
    public String getTableTitle() {
        CharSequence label = this.getLabel();
        if (TextUtils.isEmpty(label)) {
            label = "";
        }
        CollectionInfo info = this.getCollectionInfo();
        if (info != null) {
            int columnCount = info.getColumnCount();
            // When counts are known, the label, row count and column count fill the full title
            // string. An empty or missing label is passed as an empty string.
            return this.service.getString(R.string.table_full_title, (Object)label, (Object)info.getRowCount(), (Object)columnCount);
        } else {
            return this.service.getString(R.string.table_title, (Object)label);
        }
    }

    @Override
    public boolean shouldSpeakRole() { return false; }

    /**
     * 1 moves the cursor to the cell in the row above, 2 to the row below, keeping the column.
     * The cursor keeps the position it came from, so the heading that did not change is not
     * spoken again.
     */
    @Override
    public boolean processGesture(int gesture) {
        NavigationCursor navigator = this.cache.cursor;
        AccessibilityControl current = navigator.currentControl;
        TableCellControl cell = current != null ? ControlTraversal.findTableCell(current) : null;
        AccessibilityNodeInfo.CollectionItemInfo info = cell != null ? cell.getCollectionItemInfo() : null;
        // Gestures other than 1 and 2, a cell without item info, or a cell belonging to another
        // table leave the gesture unhandled.
        if ((gesture != 1 && gesture != 2) || info == null || cell.table != this) {
            return false;
        }
        GridPosition from = cursor;
        // A stored position is reused only while it still sits on the focused cell. Otherwise a
        // new one starts from the cell's own row and first column, so focus moved by other means
        // resets the remembered column.
        if (from == null || from.element != cell) {
            from = new GridPosition(cell, info.getRowIndex(), info.getColumnIndex(), null);
        }
        TableCellControl target = (TableCellControl) new RowSearch(gesture == 1 ? 0 : 1, cell).apply(from.column);
        AccessibilityNodeInfo.CollectionItemInfo targetInfo = target != null ? target.getCollectionItemInfo() : null;
        // When the search finds no cell with item info, the gesture is unhandled and the stored
        // cursor stays as it was.
        if (targetInfo == null) {
            return false;
        }
        // The remembered column, not the target's first column, is carried forward: a cursor that
        // came in at column 3 keeps 3 even on a cell starting at column 2.
        cursor = new GridPosition(target, targetInfo.getRowIndex(), from.column, from);
        // The target is read whole, whatever unit the cursor last moved by.
        navigator.unit = NavigationCursor.NavigationUnit.Control;
        navigator.direction = gesture == 1 ? NavigationCursor.NavigationDirection.Backward
                : NavigationCursor.NavigationDirection.Forward;
        navigator.focusControl(target);
        return true;
    }

    @NonNull
    @Override
    public String toString() {
        CollectionInfo info = this.getCollectionInfo();
        return super.toString() + (info == null ? "" : ("[" + info.getRowCount() + "," + info.getColumnCount() + "]"));
    }

    /**
     * A cell position holding the control it points at and the position it came from. Ordering and
     * equality use row, then column, and ignore element and parent.
     */
    public static final class GridPosition implements Comparable<GridPosition> {
        @NonNull
        public final AccessibilityControl element;
        public final int row;
        public final int column;
        @Nullable
        public final GridPosition parent;

        public GridPosition(@NonNull AccessibilityControl element, int row, int column, @Nullable GridPosition parent) {
            this.element = element;
            this.row = row;
            this.column = column;
            // The parent chain is cut to one level: a parent that has its own parent is copied
            // without it, so positions made move after move never grow a longer chain.
            if (parent != null && parent.parent != null) {
                this.parent = new GridPosition(parent.element, parent.row, parent.column, null);
            } else {
                this.parent = parent;
            }
        }

        @Override
        public int compareTo(GridPosition other) {
            // Row-major order: (2,5) sorts before (2,7), and (1,9) sorts before both.
            int compare = Integer.compare(this.row, other.row);
            return compare == 0 ? Integer.compare(column, other.column) : compare;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof GridPosition)) return false;

            GridPosition gridPos = (GridPosition)other;
            return this.compareTo(gridPos) == 0;
        }
    }


    public static final class TableFactory implements NodeControlFactory {
        public static final TableFactory INSTANCE = new TableFactory();

        @NonNull
        public String[] getSupportedClassNames() {
            return (new String[] {android.widget.GridView.class.getName(),
                    android.support.v7.widget.RecyclerView.class.getName()});
        }

        @Nullable
        public AccessibilityNodeInfoControl createControl(@NonNull AccessibilityNodeInfo source,
                                                         @NonNull LoganCore service) {

            AccessibilityNodeInfoControl control = null;
            BaseBundle sourceExtras = source.getExtras();
            String sourceRoleDesc = sourceExtras != null ? sourceExtras.getString("AccessibilityNodeInfo.chromeRole") : null;

            // Nodes marked presentation or none, and nodes without collection info, get null from
            // this factory.
            if (!TextUtils.equals(sourceRoleDesc, "presentation") && !TextUtils.equals(sourceRoleDesc, "none")) {
                AccessibilityNodeInfo.CollectionInfo collectionInfo = source.getCollectionInfo();
                if (collectionInfo != null) {
                    // Single-row or single-column collections become lists: 1 by 5 gives
                    // ListControl2, and 3 by 4 gives TableControl.
                    if (collectionInfo.getRowCount() != 1 && collectionInfo.getColumnCount() != 1) {
                        control = new TableControl(source, collectionInfo, service);
                    } else {
                        control = new ListControl2(source, service);
                    }
                }
            }
            return control;
        }
    }
}
