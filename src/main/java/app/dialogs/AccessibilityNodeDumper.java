/*
 * Writes a text dump of an accessibility control tree to a PrintWriter, depth first. Each control
 * gets two lines of attributes, printed before its children. A segment container also gets one
 * line per segment, after its child subtrees. Every line is built in the shared static buffer and
 * printed before the next one is built. dumpNode reports whether the given input-focus control
 * appeared anywhere in the subtree, and escapeNewlines keeps descriptions, labels and text on a
 * single output line.
 */
package app.dialogs;

import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlHelper;
import accessibility.controls.Segment;
import accessibility.controls.SegmentContainer;
import accessibility.controls.SegmentNavigator;

import com.amazon.logan.controls.AccessibilityNodeInfoControl;

import java.io.PrintWriter;
import java.util.List;

/**
 * Dumps accessibility control trees for debugging.
 */
public final class AccessibilityNodeDumper {
    /**
     * Scratch builder reused for every output line. Each use clears it with setLength(0) first, so
     * its content lasts only until the next line is built, including lines built by recursive
     * calls.
     */
    public static final StringBuilder buffer = new StringBuilder();

    /**
     * Prints {@code node} and its descendants to {@code dest}.
     *
     * @return whether {@code inputFocus} was found in the dumped tree
     */
    public static boolean dumpNode(@NonNull PrintWriter dest, @Nullable AccessibilityControl node, String path, int level, @Nullable AccessibilityNodeInfoControl inputFocus) {
        boolean warning = false;
        // A null node prints nothing and counts as not containing the focus.
        if (node == null) {
            return false;
        } else {
            // Reference comparison: only the very object passed as inputFocus matches, and its
            // marker line is printed just above the node's own line.
            if (node == inputFocus) {
            warning = true;
            dest.println(path + "---------- focus focus focus ----------");
            }

            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);

            final StringBuilder sb = buffer;
            sb.setLength(0);
            sb.append(path);
            // Flag characters follow 'node': '*' when ControlHelper.shouldSpeakNode is true, then
            // '!' when isInteractive is true, with '-' for each false case. A spoken but
            // non-interactive control starts as 'node*-'.
            sb.append("node").append((ControlHelper.shouldSpeakNode(node) ? '*' : '-'));
            sb.append((ControlHelper.isInteractive(node) ? '!' : '-'));
            sb.append(" level=").append(level);
            if (node.getPrimaryRole() != null) {
                sb.append(" role=").append(node.getPrimaryRole());
            }

            if (node.getClassName() != null) {
                sb.append(" class=").append(node.getClassName());
            }

            // The SDK check runs first, so getStateDescription is never called below API 30.
            if (Build.VERSION.SDK_INT >= 30 && node.getStateDescription() != null) {
                sb.append(" state=").append(AccessibilityNodeDumper.escapeNewlines(node.getStateDescription()));
            }

            if (node.getContentDescription() != null) {
                sb.append(" content=").append(AccessibilityNodeDumper.escapeNewlines(node.getContentDescription()));
            }

            if (node.getText() != null) {
                sb.append(" text=").append(AccessibilityNodeDumper.escapeNewlines(node.getText()));
            }

            if (node.getLabeledBy() != null) {
                // The linked control is rendered through String.valueOf, that is its toString, and
                // escaped so its text cannot break the line.
                final String controlStr = String.valueOf(node.getLabeledBy());
                sb.append(" labeledBy=").append(AccessibilityNodeDumper.escapeNewlines(controlStr));
            }

            if (node.getLabelFor() != null) {

                final String controlStr = String.valueOf(node.getLabelFor());
                sb.append(" labelFor=").append(AccessibilityNodeDumper.escapeNewlines(controlStr));
            }

            if (node.getPackageName() != null) {
                sb.append(" package=").append(node.getPackageName());
            }

            if (node.getViewIdResourceName() != null) {
                sb.append(" viewIdResourceName=").append(node.getViewIdResourceName());
            }

            if (node.getChildCount() > 0) {
                sb.append(" children=").append(node.getChildCount());
            }

            sb.append(" node=").append(AccessibilityNodeDumper.escapeNewlines(node.toString()));
            sb.append(" hashcode=").append(node.hashCode());
            sb.append(" checksum=").append(node.checkSum());

            sb.append(" bounds=").append(bounds);
            sb.append(" visible=").append(node.isVisibleToUser());
            sb.append(" input-focusable=").append(node.isFocusable());
            sb.append(" input-focused=").append(node.isFocused());
            sb.append(" scrollable=").append(node.isScrollable());
            sb.append(" clickable=").append(node.isClickable());
            sb.append(" selected=").append(node.isSelected());
            sb.append(" checkable=").append(node.isCheckable());
            sb.append(" checked=").append(node.isChecked());
            sb.append(" enabled=").append(node.isEnabled());
            sb.append(" heading=").append(node.isHeading());
            sb.append(" liveRegion=").append(node.getLiveRegion());

            if (node.getTraversalBefore() != null) {
                sb.append(" before=").append(node.getTraversalBefore());
            }

            if (node.getTraversalAfter() != null) {
                sb.append(" after=").append(node.getTraversalAfter());
            }

            // A value of -1 is treated as unset. Start and end are checked separately, so one can
            // appear without the other.
            if (node.getTextSelectionStart() != -1) {
                sb.append(" textSelectionStart=").append(node.getTextSelectionStart());
            }

            if (node.getTextSelectionEnd() != -1) {
                sb.append(" textSelectionEnd=").append(node.getTextSelectionEnd());
            }

            // getUsageHints and getAutoUsageHints must not return null, since isEmpty is called on
            // them directly. Empty collections are left out of the line.
            if (!node.getUsageHints().isEmpty()) {
                sb.append(" usageHints=").append(node.getUsageHints());
            }

            if (!node.getAutoUsageHints().isEmpty()) {
                sb.append(" autoUsageHints=").append(node.getAutoUsageHints());
            }

            // The second line of the entry starts with the same path so it is indented like the
            // first. Each of the collection, collection-item, range and extras sections ends with
            // two spaces, and the node-info text, if any, closes the line.
            sb.append('\n');
            sb.append(path);


            if (node.getCollectionInfo() != null) {
                AccessibilityNodeInfo.CollectionInfo collection = node.getCollectionInfo();
                sb.append("collectionInfo ");

                sb.append("rows=").append(collection.getRowCount());
                sb.append(" columns=").append(collection.getColumnCount());
                sb.append(" isHier=").append(collection.isHierarchical());
                sb.append(" selectMode=").append(collection.getSelectionMode());
                sb.append("  ");
            }

            if (node.getCollectionItemInfo() != null) {

                AccessibilityNodeInfo.CollectionItemInfo collection = node.getCollectionItemInfo();
                sb.append("collectionItemInfo ");
                sb.append("rowIndex=").append(collection.getRowIndex());
                sb.append(" columnIndex=").append(collection.getColumnIndex());
                sb.append(" rowSpan=").append(collection.getRowSpan());
                sb.append(" colSpan=").append(collection.getColumnSpan());
                sb.append(" selected=").append(collection.isSelected());
                sb.append(" isHeading=").append(collection.isHeading());
                sb.append("  ");
            }

            AccessibilityNodeInfo.RangeInfo rangeInfo = node.getRangeInfo();
            if (rangeInfo != null) {
                sb.append(" rangeInfo[");
                sb.append("current:").append(rangeInfo.getCurrent());
                sb.append(" min:").append(rangeInfo.getMin());
                sb.append(" max:").append(rangeInfo.getMax());
                sb.append(" type:").append(rangeInfo.getType());
                sb.append("]");
                sb.append("  ");
            }

            BaseBundle extras = node.getExtras();
            if (extras != null && !extras.isEmpty()) {
                sb.append("extras[");
                String extrasMsg = "";
                // Each non-null key adds 'key=K value=|V| type=CLASS', and a null value adds
                // 'key=K value=null' with no pipes or type label. extrasMsg is empty before the
                // first pair and two spaces afterwards, and skipped null keys leave it unchanged.
                // Example: a mapped to 1 and b to null give 'extras[key=a value=|1|
                // type=java.lang.Integer  key=b value=null]'.
                for (String key : extras.keySet()) {
                    if (key == null) {
                        continue;
                    }
                    sb.append(extrasMsg);
                    // Start extras KV pair string
                    sb.append("key=").append(key);

                    sb.append(" value=");

                    Object value;
                    value = extras.get(key);
                    String valueType;
                    if (value == null) {
                        valueType = "null";
                    } else {
                        sb.append("|").append(value).append("|");
                        sb.append(" type=");
                        valueType = value.getClass().getName();
                    }
                    sb.append(valueType);
                    // End extras KV pair string
                    extrasMsg = "  ";
                }
                sb.append("]");
                sb.append("  ");
            }

            if (node instanceof AccessibilityNodeInfoControl) {
                AccessibilityNodeInfoControl nodeInfoControl = (AccessibilityNodeInfoControl) node;

                // String.valueOf writes 'null' when getNodeInfo returns null, so no null check is
                // needed here.
                sb.append(AccessibilityNodeDumper.escapeNewlines(String.valueOf(nodeInfoControl.getNodeInfo())));
            }
            // The entry must be printed before recursing. Children clear and refill the same
            // buffer, so printing after the loop would lose this node's text.
            dest.println(sb.toString());

            // Children are visited in index order, and a null child gets a placeholder line
            // instead of a subtree. OR-ing the results makes the return true if the focus was
            // found under any child.
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityControl child = node.getChild(i);

                if (child != null) {
                    warning |= dumpNode(dest, child, path + "  ", level + 1, inputFocus);
                } else {
                    dest.println(path + "Child " + i + " is null");
                }
            }

            if (node instanceof SegmentContainer) {
                final SegmentContainer container = (SegmentContainer) node;
                final List<? extends Segment> segments = container.getSegments();
                final SegmentNavigator navigator = container.getNavigator();
                // Without a navigator no segment is current, so none is marked.
                final Segment current = navigator == null ? null : navigator.getCurrent();

                for (Segment part : segments) {
                    final String indent = path + "  ";
                    final int level1 = level + 1;

                    final StringBuilder sb1 = buffer;
                    sb1.setLength(0);
                    sb1.append(indent);
                    // The current segment is matched by reference and marked with '*'. Segments
                    // are printed at level+1 with two extra spaces, like children.
                    sb1.append("part").append((part == current ? "*" : ""));
                    sb1.append(" level=").append(level1);
                    sb1.append(" role=").append(part.getRole());
                    sb1.append(" action=").append(part.hasAction());
                    // Segment text is wrapped in single quotes so empty or space-only text is
                    // still visible.
                    sb1.append(" content=").append('\'').append(AccessibilityNodeDumper.escapeNewlines(part.getText())).append('\'');
                    dest.println(sb1.toString());
                }

            }


            // Segments never change the result; only this node and its child subtrees can hold the
            // focus.
            return warning;
        }
    }

    @NonNull
    public static String escapeNewlines(@NonNull CharSequence sequence) {
        // Replaces each line feed with a backslash followed by n and keeps every other character,
        // carriage returns included. Example: 'ab', a line feed, then 'cd' becomes the six
        // characters ab\ncd.
        return sequence.toString().replace("\n", "\\n");
    }
}
