/*
 * Turns a control into its spoken label as an ordered list of utterances. buildUtterances tries
 * its sources in order of precedence, and a hasLabel flag stops later sources once one succeeds:
 * SSML, a container description, the current segment, the content description, then the text,
 * which edit fields always add. Table and cell summaries, a fallback for two packages and a
 * NumberPicker fallback are appended after these. getUtterances wraps this: it first collects the
 * labeling node through every rule via SpeechBuilder, then falls back to the control's speakable
 * children, recursively, when the control's own label is empty.
 */
package app.speech;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;

import accessibility3.DebugUtils;
import app.accessibility3.LoganCore;
import app.accessibility3.SystemPropertyConfig;
import app.dialogs.BuildUtils;
import app.metrics.MetricGroup;
import app.metrics2.MetricsRecorder;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlHelper;
import accessibility.controls.ControlRole;
import accessibility.controls.ControlTraversal;
import accessibility.controls.EditTextControl2;
import accessibility.controls.SegmentContainer;
import accessibility.controls.SegmentNavigator;
import accessibility.controls.TableCellControl;
import accessibility.controls.TableControl;
import accessibility.controls.TextControl2;

import com.amazon.logan.R;
import com.amazon.logan.speech.Utterance;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks the label (i.e. text and/or content description of this control and/or the
 * contents of the nodes pointed to by LabeledBy).
 */
public final class LabelRule extends Rule {
    public static final boolean LABEL_DEBUG = BuildUtils.isDevBuild;

    public LabelRule(@NonNull LoganCore core) {
        super(core);
    }

    @NonNull
    @Override
    public String getName() {
        return "label";
    }

    /*
     * Builds the label utterances of a control from its SSML, container description, current
     * segment, content description and text, plus table and table cell descriptions.
     */
    @NonNull
    @Override
    public List<Utterance> buildUtterances(@NonNull AccessibilityControl element) {
        ArrayList<Utterance> utterances = new ArrayList<>();
        // A non-empty role description makes the content description and text below go in whole,
        // as one utterance each, instead of being split by SpeechMarkup.addSpeechSegments.
        String role = element.getExtraString("AccessibilityNodeInfo.roleDescription");
        boolean hasRole = !TextUtils.isEmpty(role);
        String ssml = element.getExtraString("com.ivona.SSML");
        // Any non-null SSML counts as a label, even an empty one, and suppresses the container
        // description, the segment and the content description.
        boolean hasLabel = ssml != null;
        if (hasLabel) {
            // Type 2: SSML markup
            utterances.add(new Utterance(2, ssml));
        }

        String description = element.getExtraString("com.amazon.accessibility.containerDescription");
        if (!hasLabel && !TextUtils.isEmpty(description)) {
            hasLabel = true;
            utterances.add(new Utterance(description));
        }
        if (!hasLabel && element instanceof SegmentContainer) {
            SegmentNavigator navigator = ((SegmentContainer)element).getNavigator();
            // A missing navigator or current segment leaves hasLabel false, so the content
            // description is tried next.
            if (navigator != null && navigator.getCurrent() != null) {
                hasLabel = true;
                // Type 3 for links, 1 otherwise
                utterances.add(new Utterance(ControlRole.Link == navigator.getCurrent().getRole() ? 3 : 1, navigator.getCurrent().getText()));
            }
        }
        if (!hasLabel) {
            CharSequence cd = element.getContentDescription();
            if (!hasRole) {
                // hasLabel becomes true only if extraction produced at least one utterance, so a
                // description that yields none lets the text be tried.
                int numExtractedUtterances = SpeechMarkup.addSpeechSegments(utterances, cd, element);
                hasLabel = hasLabel || numExtractedUtterances != 0;
            } else if (!TextUtils.isEmpty(cd)) {
                hasLabel = true;
                utterances.add(new Utterance(cd));
            }
        }

        // Edit fields take this branch even when already labeled, so both the description and the
        // typed text are spoken.
        if (!hasLabel || element instanceof EditTextControl2) {
            CharSequence text = element.getText();
            if (element instanceof TableCellControl) {
                // A cell whose text matches BLANK_PATTERN speaks the localized blank word instead.
                // Null text goes to the descendant walk.
                if (text != null && TableCellControl.BLANK_PATTERN.matcher(text).matches()) {
                    text = host.service.getString(R.string.blank);
                } else {
                    // Speak the labels and links found among the cell's focusable descendants
                    TableCellControl cell = (TableCellControl)element;
                    // descendant starts at the first focusable inside the cell. sibling, the first
                    // focusable after the cell's deepest last child, marks where the cell's
                    // subtree ends, so the loop stops there or at null.
                    AccessibilityControl descendant = cell;
                    descendant = ControlTraversal.getNextFocusable(descendant, cell, false);
                    AccessibilityControl sibling = ControlTraversal.getDeepestLastChild(cell);
                    sibling = ControlTraversal.getNextFocusable(sibling, null, false);
                    int origSize = utterances.size();
                    while (descendant != null && descendant != sibling) {
                        String descendantRole = descendant.getExtraString("AccessibilityNodeInfo.roleDescription");
                        boolean isTable = descendant instanceof TableControl;
                        CharSequence text2 = descendant.getLabel();
                        if (text2 != null) {
                            utterances.add(new Utterance(text2));
                        }

                        if (isTable) {
                            // For a nested table, the role checked for a link comes from the
                            // focusable after the table's first focusable, when that first
                            // focusable is a TextControl2 with children. The walk then jumps to
                            // the table's deepest last child, so none of its contents are visited
                            // separately.
                            AccessibilityControl label = ControlTraversal.getNextFocusable(descendant, descendant, false);
                            if (label instanceof TextControl2) {
                                AccessibilityControl blank = null;
                                if (label.getChildCount() > 0) {
                                    blank = ControlTraversal.getNextFocusable(label, descendant, false);
                                }

                                if (blank != null) {
                                    descendantRole = blank.getExtraString("AccessibilityNodeInfo.roleDescription");
                                }
                            }

                            descendant = ControlTraversal.getDeepestLastChild(descendant);
                        }

                        // A link adds the localized link word after its label. Outside nested
                        // tables one extra focusable is skipped, so the node right after the link
                        // is not visited.
                        if (TextUtils.equals(descendantRole, "link")) {
                            String linkText = cell.service.getString(R.string.link);
                            utterances.add(new Utterance(linkText));
                            if (!isTable) {
                                descendant = ControlTraversal.getNextFocusable(descendant, cell, false);
                            }
                        }

                        descendant = ControlTraversal.getNextFocusable(descendant, cell, false);
                    }

                    // Clearing text when the walk added anything keeps the cell's own text from
                    // being spoken a second time.
                    if (utterances.size() > origSize) {
                        hasLabel = true;
                        text = "";
                    }
                }
            }
            if (!hasRole) {
                int numExtractedUtterances = SpeechMarkup.addSpeechSegments(utterances, text, element);
                hasLabel = hasLabel || numExtractedUtterances != 0;
            } else if (!TextUtils.isEmpty(text)) {
                hasLabel = true;
                utterances.add(new Utterance(text));
            }
        }

        // A table with a non-empty label adds a title formatted with rows then columns, so 4 rows
        // and 3 columns gives (4, 3).
        if (element instanceof TableControl && !TextUtils.isEmpty(element.getLabel())) {
            hasLabel = true;
            String label = "";
            TableControl control = (TableControl)element;
            AccessibilityNodeInfo.CollectionInfo info = control.getCollectionInfo();
            if (info != null) {
                int columns = info.getColumnCount();
                int rows = info.getRowCount();
                label = control.service.getString(R.string.table_partial_title, rows, columns);
            }

            utterances.add(new Utterance(label));
        }

        if (element instanceof TableCellControl && !element.isHeading()) {
            TableCellControl cell = (TableCellControl)element;
            boolean columnHeadingPrecedes = false;
            boolean rowHeadingPrecedes = false;
            TableControl table = cell.table;
            TableControl.GridPosition derivative = table.cursor;
            // The heading flags are set only when the table's cursor is on this cell and has a
            // parent position. With the cursor at row 2, column 3 and its parent at row 2, column
            // 1, rowHeadingPrecedes is true and columnHeadingPrecedes is false.
            TableControl.GridPosition phantom = derivative != null && cell == derivative.element ? derivative.parent : null;
            if (phantom != null) {
                rowHeadingPrecedes = derivative.row == phantom.row;
                columnHeadingPrecedes = derivative.column == phantom.column;
            }

            String label = cell.describeLocation(true, true, rowHeadingPrecedes, columnHeadingPrecedes);
            if (!TextUtils.isEmpty(label)) {
                hasLabel = true;
                utterances.add(new Utterance(label));
            }
        }

        // For two specific packages, the raw content description is a last resort when every
        // source above gave nothing. This includes the case where segment extraction returned no
        // utterances for it.
        if (!hasLabel && (TextUtils.equals(element.getPackageName(), "com.amazon.kindle") || TextUtils.equals(element.getPackageName(), "com.amazon.krf.pluginpreviewer") )) {
            CharSequence kindleCD = element.getContentDescription();
            if (kindleCD != null && !TextUtils.isEmpty(kindleCD)) {
                hasLabel = true;
                utterances.add(new Utterance(kindleCD));
            }
        }

        if (!hasLabel && TextUtils.equals(element.getClassName(), NumberPicker.class.getName())) {
            // Takes the text of the first EditText child, even if it is null or empty. It then
            // records one Success or Failure count and one Total per call.
            boolean found = false;
            for (int i = 0; i < element.getChildCount(); ++i) {
                AccessibilityControl child = element.getChild(i);
                if (child != null && TextUtils.equals(child.getClassName(), EditText.class.getName())) {
                    CharSequence childText = child.getText();
                    utterances.add(new Utterance(childText));
                    found = true;
                    break;
                }
            }

            String countKey = found ? "Success" : "Failure";
            MetricGroup event = MetricsRecorder.createEvent("2zjh/2/02330400", "yh7eidcy");
            event.addLong(countKey, 1L);
            event.addLong("Total", 1L);
            MetricsRecorder.submitEvent(event, null);
        }

        return utterances;
    }

    /*
     * Collects the utterances of the labeling node and of this control and, when this control
     * yields none, those of its speakable children.
     */
    @Override
    @NonNull
    public List<Utterance> getUtterances(@NonNull AccessibilityControl element, @NonNull List<Rule> rules) {
        ArrayList<Utterance> utterances = new ArrayList<>();
        AccessibilityControl label;
        // The labeling node passes through every rule in the list, and its utterances come ahead
        // of the control's own.
        if ((label = element.getLabeledBy()) != null) {
            List<Utterance> labelUtterances = SpeechBuilder.collectUtterances(label, rules);
            utterances.addAll(labelUtterances);
            // Debug output needs a dev build and bit 1 of the speech log level.
            if (LABEL_DEBUG && (SystemPropertyConfig.getSpeechLogLevel() & 1) != 0  && !labelUtterances.isEmpty()) {
                DebugUtils.describe(element);
                DebugUtils.describe(label);
                Utterance.join(labelUtterances);
            }
        }

        List<Utterance> textUtterances = buildUtterances(element);
        utterances.addAll(textUtterances);
        if (LABEL_DEBUG && (SystemPropertyConfig.getSpeechLogLevel() & 1) != 0 && !textUtterances.isEmpty()) {
            DebugUtils.describe(element);
            Utterance.join(textUtterances);
        }

        // Children are read only when the control's own label is empty. Each child again passes
        // through all rules, this rule included, so the search recurses down until it reaches
        // nodes with their own label.
        if (textUtterances.isEmpty()) {
            boolean isHtml = element.isHtml();
            // The element's lock is held for the whole child loop, and the child count is read
            // once at its start.
            synchronized (element) {
                for(int i = 0, total = element.getChildCount(); i < total; ++i) {
                    AccessibilityControl child = element.getChild(i);
                    // In non-HTML content, children for which ControlHelper.shouldSpeakNode is
                    // true are skipped; in HTML every speakable child qualifies.
                    if (child != null && child.isSpeakable() && (isHtml || !ControlHelper.shouldSpeakNode(child))) {
                        // An invisible child is kept only if it is enabled, not interactive and
                        // has non-empty bounds in its parent.
                        if (!child.isVisibleToUser()) {
                            boolean retained = false;
                            if (child.isEnabled()) {
                                if (!ControlHelper.isInteractive(child)) {
                                    Rect hitRect = new Rect();
                                    child.getBoundsInParent(hitRect);
                                    retained = !hitRect.isEmpty();
                                }
                            }

                            if (!retained) {
                                continue;
                            }
                        }

                        if (LABEL_DEBUG) {
                            SystemPropertyConfig.getSpeechLogLevel();
                        }

                        List<Utterance> childUtterances = SpeechBuilder.collectUtterances(child, rules);
                        utterances.addAll(childUtterances);
                        if (LABEL_DEBUG && (SystemPropertyConfig.getSpeechLogLevel() & 1) != 0 && !childUtterances.isEmpty()) {
                            DebugUtils.describe(element);
                            DebugUtils.describe(child);
                            Utterance.join(childUtterances);
                        }
                    }
                }
            }
        }

        return utterances;
    }
}
