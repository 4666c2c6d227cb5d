/*
 * Produces at most one utterance, of type 6, stating where a control sits in its collection. Tabs
 * are counted among their parent's children. Other controls are mapped to a list, table or grid
 * item and its container, whose CollectionInfo and CollectionItemInfo supply the counts and
 * 1-based indices. A cell under its table's cursor speaks the cursor's row and column instead. The
 * readUnbound flag decides whether an index is spoken when one or both counts are unknown.
 */
package app.speech;

import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.accessibility3.LoganCore;
import app.dialogs.BuildUtils;
import app.dialogs.HiddenApiReflector;
import app.dialogs.SystemUtils;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlRole;
import accessibility.controls.ControlTraversal;
import accessibility.controls.DepthBoundary;
import accessibility.controls.TableCellControl;
import accessibility.controls.TableControl;
import accessibility.controls.TabControl;

import com.amazon.logan.R;
import com.amazon.logan.speech.Utterance;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Obtains text describing the position of a control within a larger set (e.g. number in list,
 * row/column number within a grid).
 */
public final class IndexRule extends Rule {
    public static final boolean DEBUG = BuildUtils.isDevBuild;
    public static final DepthBoundary gridFilter = new DepthBoundary(7);
    public static final DepthBoundary listFilter = new DepthBoundary(8);
    public static final DepthBoundary tableFilter = new DepthBoundary(9);
    /**
     * True when the readUnboundIdx system property is nonzero, or its default when the read
     * returns null; the default is 1 from API 30 and 0 before.
     */
    public final boolean readUnbound;

    public IndexRule(@NonNull LoganCore core) {
        super(core);
        int defaultValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 1 : 0;
        Integer value = HiddenApiReflector.getSystemPropertyInt("com.amazon.logan.readUnboundIdx", defaultValue);
        readUnbound = (value != null ? value : defaultValue) != 0;
    }

    @Override
    @NonNull
    public String getName() {
        return "index";
    }

    @Override
    @NonNull
    public List<Utterance> buildUtterances(@NonNull AccessibilityControl element) {
        String content = null;
        AccessibilityControl item = element;
        if (element instanceof TabControl) {
            AccessibilityControl parent = element.getParent();
            if (parent != null) {
                int total = parent.getChildCount();
                // Indices are 1-based for speech, so the third of five tabs gives position 3 and
                // total 5. A tab without a parent yields no utterance.
                int position = element.getIndexInParent() + 1;
                content = String.format(service.getString(R.string.speak_list_item), position, total);
            }
        } else {
            // For non-HTML content where the SystemUtils platform check holds, this lookup is
            // skipped and the element itself stays the item. Otherwise the item becomes the
            // nearest ancestor matching the list or table boundary.
            if (!SystemUtils.isFireTV() || element.isHtml()) {
                item = ControlTraversal.findAncestorMatching(element, listFilter, tableFilter);
            }
            AccessibilityControl table;
            if (element instanceof TableCellControl) {
                table = ((TableCellControl)element).table;
            } else {
                table = ControlTraversal.getParentMatching(item, gridFilter);
            }
            // The element is the cell the table's cursor currently points at
            boolean isFocusedTableCell = false;
            if (table instanceof TableControl) {
                TableControl.GridPosition cursor = ((TableControl)table).cursor;
                isFocusedTableCell = cursor != null && cursor.element == element;
            }
            if (isFocusedTableCell) {
                TableControl tableControl = (TableControl)table;
                AccessibilityNodeInfo.CollectionInfo gridInfo = tableControl.getCollectionInfo();
                if (tableControl.cursor != null && gridInfo != null) {
                    // The cursor's zero-based row and column are spoken 1-based, so row 0, column
                    // 2 gives 1, 3. Without collection info the content stays empty and no
                    // utterance results.
                    content = tableControl.cache.service.getString(R.string.speak_grid_item, tableControl.cursor.row + 1, tableControl.cursor.column + 1);
                } else {
                    content = "";
                }
            } else {
                // gridInfo can only be non-null when table is non-null, which keeps the
                // getPrimaryRole call below from running on null.
                AccessibilityNodeInfo.CollectionInfo gridInfo = table != null ? table.getCollectionInfo() : null;
                AccessibilityNodeInfo.CollectionItemInfo position = item != null ? item.getCollectionItemInfo() : null;
                if (gridInfo != null && position != null) {
                    int rowCount = gridInfo.getRowCount();
                    int colCount = gridInfo.getColumnCount();
                    int row = position.getRowIndex();
                    int col = position.getColumnIndex();
                    ++row;
                    ++col;

                    // The code treats -1 as an unknown count. With readUnbound, one known count is
                    // enough; otherwise both counts must be known.
                    boolean hasDimensions = readUnbound ? rowCount != -1 || colCount != -1 : rowCount != -1 && colCount != -1;
                    boolean shouldReadRow = readUnbound && ControlRole.List != table.getPrimaryRole() || hasDimensions;
                    // A row is spoken when it lies past the first and within the count, or when it
                    // is the first of several rows or of an unknown number. A lone row is not
                    // spoken, and a negative row index leaves row at most 0, so it is never
                    // spoken. With rowCount 1, colCount 5, row 1 and col 3, only the column
                    // passes, giving list item 3 of 5.
                    boolean allowedDisplayRow = shouldReadRow && (row > 1 && (rowCount == -1 || row <= rowCount) || row == 1 && (rowCount > 1 || -1  == rowCount));
                    boolean allowedDisplayColumn = shouldReadRow && (col > 1 && (colCount == -1 || col <= colCount) || col == 1 && (colCount > 1 || -1 == colCount));

                    /*
                     * The intricacies of building correct utterances with indices,
                     * given the information we have.
                     */
                    if (allowedDisplayRow) {
                        if (allowedDisplayColumn) {
                            // When both indices are spoken, the counts are included only if both
                            // are known; otherwise the short row-and-column form is used.
                            if (-1  != rowCount && -1 != colCount) {
                                content = String.format(service.getString(R.string.speak_cell_location), row, rowCount, col, colCount);
                            } else {
                                content = String.format(service.getString(R.string.speak_grid_item), row, col);
                            }
                        }

                        else
                        if (-1 != rowCount) {
                            // When only the row is spoken, a known row count reads as a list item
                            // and an unknown count as a bare row header.
                            content = String.format(service.getString(R.string.speak_list_item), row, rowCount);
                        } else {
                            content = String.format(service.getString(R.string.speak_row_header), row);
                        }
                    }

                    else
                    if (allowedDisplayColumn) {
                        // When only the column is spoken, this mirrors the row case using the
                        // column count.
                        if ((-1 != colCount)) {
                            content = String.format(service.getString(R.string.speak_list_item), col, colCount);
                        } else {
                            content = String.format(service.getString(R.string.speak_column_header), col);
                        }
                    }
                }
            }
        }

        if (DEBUG && content != null) {
            Objects.toString(element);
        }

        // Type 6: index utterance
        return TextUtils.isEmpty(content) ? Collections.emptyList() : Collections.singletonList(new Utterance(6, content));
    }
}
