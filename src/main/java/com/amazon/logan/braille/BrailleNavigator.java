package com.amazon.logan.braille;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlHelper;
import accessibility.controls.ControlTraversal;
import accessibility.controls.ControlTracker;
import app.accessibility3.LoganCore;
import app.bluetooth.BrailleRefreshTask;
import app.dialogs.BuildUtils;
import app.dialogs.SystemUtils;

import java.util.HashMap;

/**
 * Provides basic braille navigation across AccessibilityControl objects.
 * <p>
 * Coordinates which AccessibilityControl gets data displayed on the braille display and how.
 */
public final class BrailleNavigator {

    static {
        boolean debug = BuildUtils.isDevBuild;
    }

    @NonNull
    public final LoganCore core;
    @NonNull
    public final BrailleManager brailleManager;
    @NonNull
    public final BrailleBuffer buffer;

    // Mapping between nodes and their start offset within Braille display.
    @NonNull
    public final HashMap<AccessibilityControl, Integer> nodeOffsets = new HashMap<>();

    /**
     * The current AccessibilityControl object in focus.
     *
     * @see #containerNode
     */
    public @Nullable AccessibilityControl focusNode;

    /**
     * The current container of {@link #focusNode}.
     * <p>
     * Determined through {@link ControlHelper#isScrollContainer(AccessibilityControl)}
     * or {@link ControlHelper#scrollContainerFilter}.
     *
     * This is used to determine when a group of focusable item should display on the braille
     * display. When no further focusable item is found inside the current container and it
     * cannot be scrolled, {@link #containerNode} is set to {@code null}.
     */
    public @Nullable AccessibilityControl containerNode;

    /* The last node added to the buffer by rebuildBuffer(). */
    public @Nullable AccessibilityControl lastVisitedNode;

    /**
     * Guards pendingNode. onNodeFocused writes it and updateHighlight reads it again to drop
     * highlight work that has gone stale.
     */
    public final Object lock = new Object();
    @GuardedBy("lock")
    public AccessibilityControl pendingNode;

    /**
     * Only the first control, offset and length of this match are highlighted, and only when that
     * control is in nodeOffsets.
     */
    public @Nullable BrailleManager.SearchMatch pendingRequest;

    public @Nullable BrailleBuffer.BufferUpdate activeUpdate;
    public @Nullable BrailleBuffer.BufferUpdate searchUpdate;
    /**
     * Set when movePrevious hands off to the previous-HTML-element action, so the next
     * onNodeFocused puts the cursor on the last segment; onNodeFocused always clears it.
     */
    public boolean pendingBack = false;

    /**
     * The buffer is created by the manager and made the active surface before any navigation call
     * can fill it.
     */
    public BrailleNavigator(@NonNull LoganCore core, @NonNull BrailleManager brailleManager) {
        this.core = core;
        this.brailleManager = brailleManager;
        this.buffer = brailleManager.createSurface();
        brailleManager.activateSurface(buffer);
    }

    /**
     * Moves focus to the first control of the row holding node. It first steps forward to a
     * control that has braille objects, then walks backward while earlier controls have a top
     * within 4 pixels of that control's top. Returns false when no control with braille objects is
     * found.
     */
    public boolean focusRow(@Nullable AccessibilityControl node) {
        if (node == null) {
            return false;
        }

        // Ends the forward walk if traversal comes back to a control it already visited, so a
        // cycle cannot loop forever.
        final ControlTracker traversed = new ControlTracker();
        while (node != null &&
                node.getBrailleObjects() == null) {
            if (!traversed.addControl(node)) {
                break;
            }

            node = ControlTraversal.getNextFocusable(node, null, false);
        }

        if (node == null) {
            return false;
        }

        final Rect rectOfInitial = new Rect();
        final Rect rectOfCurrent = new Rect();
        node.getBoundsInScreen(rectOfInitial);
        // The tracker is reused for the backward walk; a repeated control ends the loop.
        traversed.clearControls();
        while (traversed.addControl(node)) {
            AccessibilityControl prev = ControlTraversal.getPreviousFocusable(node, false);

            // A previous control that would not be spoken is stepped over to the nearest one that
            // would, before the row test.
            if (!ControlHelper.shouldSpeakNode(prev)) {
                prev = findPrevNode(prev);
            }

            if (prev == null) {
                break;
            }

            prev.getBoundsInScreen(rectOfCurrent);
            // Same-row test. With an initial top of 200, a top of 203 gives 3 and stays on the
            // row; a top of 180 gives -20 and ends it.
            final int top = rectOfCurrent.top - rectOfInitial.top;
            if (top > 4 || top < -4) {
                break;
            } else {
                if (isSingleLineHtml(prev)) {
                    // Single-line HTML is always treated as the first control of the page
                    break;
                }
            }

            node = prev;
        }

        // Also recomputes containerNode from the row's first control.
        setCurrentNode(node);
        return true;
    }

    /**
     * Maps the buffer's focused object back to the control that supplied it, comparing by
     * identity. Returns null when the buffer has no layout or the object belongs to no mapped
     * control.
     */
    public @Nullable AccessibilityControl findFocusedNode() {
        final BrailleObject brailleObject = buffer.getFocusedObject();
        if (brailleObject == null) {
            return null;
        }

        for (AccessibilityControl key : nodeOffsets.keySet()) {
            final BrailleObject[] brailleObjects = key.getBrailleObjects();
            if (brailleObjects == null) {
                // Container nodes are mapped without braille objects of their own
                continue;
            }
            for (BrailleObject obj : brailleObjects) {
                if (brailleObject == obj) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Determine if the provided AccessibilityControl is a single-line HTML element.
     * <p>
     * Single-line HTML is elements in an HTML container with a single line of height
     * and either the top or bottom edge is touching the container above or below.
     *
     * @param control The AccessibilityControl to be tested.
     * @return {@code true} if the AccessibilityControl is a single-line HTML.
     */
    public boolean isSingleLineHtml(@NonNull AccessibilityControl control) {
        if (!control.isHtml()) {
            return false;
        }

        // Without a container there is no edge to touch, so nothing counts as single-line HTML.
        if (containerNode == null) {
            return false;
        }

        final Rect rectOfCurrent = new Rect();
        final Rect rectOfContainer = new Rect();

        Rect rectOfAll = new Rect();
        control.getBoundsInParent(rectOfAll);
        control.getBoundsInScreen(rectOfCurrent);
        containerNode.getBoundsInScreen(rectOfContainer);

        // Uses parent-relative bounds, so a top of 10 and a bottom of 12 passes but a bottom of 13
        // does not.
        final boolean hasHeight = rectOfAll.bottom - rectOfAll.top <= 2;
        // Edge test uses screen bounds and exact equality; a one-pixel gap fails it.
        final boolean touchEdge = rectOfCurrent.bottom == rectOfContainer.bottom ||
                rectOfCurrent.top == rectOfContainer.top;

        return hasHeight && touchEdge;
    }

    /**
     * Returns the next speakable focusable control inside containerNode. A repeated control ends
     * the skip loop early, and the unspeakable control reached is then returned. Returns null at
     * the end of the container or when the candidate is single-line HTML.
     */
    public @Nullable AccessibilityControl findNextNode(AccessibilityControl node) {
        AccessibilityControl nextNode = node;
        final ControlTracker traversed = new ControlTracker();
        do {
            // Traverse to next node inside container
            nextNode = ControlTraversal.getNextFocusable(nextNode, containerNode, false);

            // Validate next node
        } while (nextNode != null && !ControlHelper.shouldSpeakNode(nextNode) && traversed.addControl(nextNode));

        if (nextNode != null && isSingleLineHtml(nextNode)) {
            // After reach the end of container boundary, return directly
            // rather than going to single-line HTML
            return null;
        }

        return nextNode;
    }

    /**
     * Tries HTML-element navigation from lastVisitedNode first. Otherwise it searches from
     * lastVisitedNode, the last control placed on the current row, so the next row starts after
     * the whole row rather than after focusNode. When that fails it scrolls the container, and
     * finally drops the container bound and searches again.
     */
    public void moveNext() {
        if (focusNode == null) {
            return;
        }

        /*
         * If the next HTML 'element' exists as navigation option (form item, link, heading)
         * move to it rather than the next control.
         */
        if (lastVisitedNode != null &&
                lastVisitedNode.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_HTML_ELEMENT)) {
            final Bundle arg = new Bundle();
            arg.putString(AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING, "");
            // On success the method returns without touching focusNode or the buffer.
            if (lastVisitedNode.performAction(AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT, arg) ) {
                return;
            }
        }

        // Find initial candidate node
        AccessibilityControl nextNode = findNextNode(lastVisitedNode);
        if (nextNode == null && containerNode != null) {
            // reach end of current container for a full cycle,
            // scroll down to prefetch the next page.
            final BrailleRefreshTask task = new BrailleRefreshTask(BrailleNavigator.this, /* forward */ true);
            // A successful scroll ends this call; focus and buffer are left as they are here.
            final boolean scrollSuccessful = core.performScrollAction(containerNode, true, task);
            if (scrollSuccessful) {
                return;
            }
            // reach end of focusable controls for the page,
            // need to wrap around to get initial candidate node
            containerNode = null;
            // With containerNode null the search is no longer bounded by the exhausted container.
            nextNode = findNextNode(lastVisitedNode);
        }

        if (nextNode != null) {
            // Order matters: setCurrentNode sets the focusNode that rebuildBuffer starts from, and
            // refreshHighlights reads the nodeOffsets and objects that rebuildBuffer produced.
            setCurrentNode(nextNode);
            rebuildBuffer();
            refreshHighlights();
            brailleManager.refresh();
        }

    }

    // Locate first focusable node with braille objects preceding the specified node.
    // This will step over any nodes that are not considered 'interesting' (no braille objects)
    public @Nullable AccessibilityControl findPrevNode(AccessibilityControl node) {
        AccessibilityControl candidate = node;

        final ControlTracker traversed = new ControlTracker();
        do {
            candidate = ControlTraversal.getPreviousFocusable(candidate, false);
            // Reaching the container itself ends the search with null, so the walk never leaves
            // the current container.
            if (candidate == containerNode) {
                candidate = null;
                break;
            }
        } while (candidate != null && !ControlHelper.shouldSpeakNode(candidate) && traversed.addControl(candidate));

        if (candidate != null && isSingleLineHtml(candidate)) {
            candidate = null;
        }
        return candidate;
    }

    /**
     * Moves to the first control of the previous row, then puts the cursor on that row's last
     * segment.
     */
    public void movePrevious() {

        if (focusNode == null) {
            return;
        }

        /*
         * If the previous HTML 'element' exists as navigation option (form item, link, heading)
         * move to it rather than the previous control.
         */
        if (focusNode.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_HTML_ELEMENT)) {
            final Bundle arg = new Bundle();
            arg.putString(AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING, "");
            if (focusNode.performAction(AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT, arg)) {
                // The buffer is not rebuilt here; the flag makes the next onNodeFocused move to
                // the row end.
                pendingBack = true;
                return;
            }
        }

        final Rect rectOfInitial = new Rect();
        final Rect rectOfCurrent = new Rect();

        // Find nearest locked candidate node.
        AccessibilityControl prevNode = findPrevNode(focusNode);
        // The search starts from focusNode, the first control of the current row, so the result
        // lies on an earlier row.
        if (prevNode == null && containerNode != null) {
            // Requested going to the previous control but candidate is null,
            // going to previous page.
            final BrailleRefreshTask task = new BrailleRefreshTask(BrailleNavigator.this, /* forward */ false);
            final boolean scrollSuccessful = core.performScrollAction(containerNode, false, task);
            if(scrollSuccessful){
                return;
            }
            // reach end of focusable controls for the page,
            // need to wrap around to get candidate node
            containerNode = null;
            prevNode = findPrevNode(focusNode);
        }

        if (prevNode == null) {
            return;
        }

        // Get row position from current node,
        // the candidate is accepted only if it's on the same row.
        prevNode.getBoundsInScreen(rectOfInitial);
        // Walks back from the candidate while earlier controls keep a top within 4 pixels of its
        // top, ending on the first control of that row.
        ControlTracker traversed = new ControlTracker();
        AccessibilityControl current = prevNode;
        prevNode = null;
        // A repeated control ends the walk, leaving prevNode as the last control already accepted.
        while (traversed.addControl(current)) {
            AccessibilityControl candidate = findPrevNode(current);
            if (candidate == null) {
                prevNode = current;
                break;
            }
            candidate.getBoundsInScreen(rectOfCurrent);
            final int top = rectOfCurrent.top - rectOfInitial.top;
            if (top > 4 || top < -4) {
                prevNode = current;
                break;
            }
            prevNode = current;
            current = candidate;
        }
        setCurrentNode(prevNode);
        rebuildBuffer();
        // go to the last brailleObject, most likely the last word, that is still on the same row of initial node.
        brailleManager.refresh(false);
        // moveToEnd returns false while segmentStarts is empty, and every addObject in
        // rebuildBuffer clears it. This relies on the refresh(false) above to fill it. Highlights
        // and the final refresh happen only after a successful move.
        if (buffer.moveToEnd()) {
            refreshHighlights();
            brailleManager.refresh();
        }
    }

    /**
     * Fills the buffer with focusNode and the following controls whose tops lie within 4 pixels of
     * focusNode's top, joined by a blank cell. Records each control's first object index in
     * nodeOffsets and leaves lastVisitedNode on the last control placed. Does nothing when
     * focusNode is null.
     */
    public void rebuildBuffer() {
        if (focusNode == null) {
            return;
        }
        // Old highlight updates refer to objects being removed; activeUpdate is cleared along with
        // them.
        buffer.objects.clear();
        buffer.updates.clear();
        buffer.reset();
        nodeOffsets.clear();
        activeUpdate = null;

        // The top offset line is used to track the breaking point of different rows.
        final Rect rectOfInitial = new Rect();
        final Rect rectOfCurrent = new Rect();
        focusNode.getBoundsInScreen(rectOfInitial);
        AccessibilityControl currentNode = focusNode;
        // The candidate node for the next row.
        AccessibilityControl nextNode = null;

        ControlTracker traversed = new ControlTracker();
        // One delimiter instance is shared, so it can appear many times in objects, and index
        // lookups in BrailleBuffer find its first occurrence.
        BrailleObject delimObject = new BrailleObject();
        StringBuilder sb = new StringBuilder();
        // Unicode for empty 8 dot space
        sb.appendCodePoint(10240);
        delimObject.setDots(sb.toString());

        // Counts objects, not characters. A control with 3 objects at offset 0, followed by a
        // delimiter, puts the next control at offset 4.
        int bufferOffset = 0;
        while (currentNode != null && traversed.addControl(currentNode)) {

            lastVisitedNode = currentNode;
            BrailleObject[] brailleObjects = currentNode.getBrailleObjects();
            final int childCount = currentNode.getChildCount();
            if (brailleObjects != null && brailleObjects.length > 0) {
                nodeOffsets.put(currentNode, bufferOffset);
                for (BrailleObject obj : brailleObjects) {
                    buffer.addObject(obj);
                    ++bufferOffset;
                }
            } else if (childCount > 0) {
                // A control with no objects of its own is mapped at the offset of its children's
                // content. Children are joined by the delimiter, with none before the first.
                nodeOffsets.put(currentNode, bufferOffset);
                boolean first = true;
                for (int i = 0; i < childCount; i++) {
                    AccessibilityControl child = currentNode.getChild(i);
                    if (child == null || ControlHelper.shouldSpeakNode(child)) {
                        continue;
                    }
                    brailleObjects = child.getBrailleObjects();
                    if (brailleObjects == null || brailleObjects.length < 1) {
                        continue;
                    }
                    if (!first) {
                        buffer.addObject(delimObject);
                        ++bufferOffset;
                    } else {
                        first = false;
                    }
                    nodeOffsets.put(child, bufferOffset);
                    for (BrailleObject obj : brailleObjects) {
                        buffer.addObject(obj);
                        ++bufferOffset;
                    }
                }
            }

            // The row test below compares against focusNode's top, not the previous control's, so
            // small offsets cannot chain into the next row.
            nextNode = findNextNode(currentNode);
            if (nextNode == null) {
                break;
            }

            nextNode.getBoundsInScreen(rectOfCurrent);
            final int top = rectOfCurrent.top - rectOfInitial.top;

            // If the next control is not on the same row as the initial node,
            // stop traversing for next row.
            if (top <= 4 && top >= -4) {
                // The delimiter is added only when another control joins, so a row never ends with
                // one.
                buffer.addObject(delimObject);
                ++bufferOffset;
                currentNode = nextNode;
            } else {
                break;
            }
        }

    }

    /**
     * Finds the first and last objects of pendingNode outside the lock. Under the lock it drops
     * the result if pendingNode changed meanwhile, otherwise it always removes the old focus
     * highlight and adds a new one only when the focus indicator is on.
     */
    public void updateHighlight() {
        final AccessibilityControl current = pendingNode;
        BrailleObject objStart = null;
        BrailleObject objEnd = null;
        int startOffset = -1;

        if (current != null) {
            final BrailleObject[] objects = current.getBrailleObjects();
            final int childCount = current.getChildCount();

            if (objects != null && objects.length > 0) {
                objStart = objects[0];
                objEnd = objects[objects.length - 1];
                startOffset = 0;
            } else if (childCount > 0) {
                startOffset = 0;
                boolean first = true;
                for (int i = 0; i < childCount; i++) {
                    final AccessibilityControl child = current.getChild(i);
                    if (child == null || ControlHelper.shouldSpeakNode(child)) {
                        continue;
                    }

                    final BrailleObject[] brailleObjects = child.getBrailleObjects();
                    if (brailleObjects == null || brailleObjects.length < 1) {
                        continue;
                    }

                    if (first) {
                        objStart = brailleObjects[0];
                        first = false;
                    }
                    objEnd = brailleObjects[brailleObjects.length - 1];
                }
            }
        }

        synchronized (lock) {
            if (current != pendingNode) {
                // The node has moved on while we were processing
                return;
            }

            if (activeUpdate != null) {
                buffer.updates.remove(activeUpdate);
                activeUpdate = null;
            }

            if (brailleManager.focusIndicatorEnabled) {
                if (objStart != null && objEnd != null) {
                    activeUpdate = buffer.new BufferUpdate();
                    buffer.updates.add(activeUpdate);
                    activeUpdate.begin(objStart, startOffset, objEnd, -1);
                    activeUpdate.commit();
                }
            }
        }
    }

    public void refreshHighlights() {
        updateHighlight();
        updateSearchHighlight();
    }

    /**
     * Highlights the first object of the first matched control whose text contains searchText,
     * then moves the cursor to the start of the highlight. Any previous search highlight is
     * removed even when nothing matches.
     */
    public void updateSearchHighlight() {
        BrailleObject obj = null;
        int start = -1, end = -1;
        if (pendingRequest != null) {
            final AccessibilityControl current = pendingRequest.controls.getFirst();
            if (current != null && nodeOffsets.containsKey(current)) {
                final BrailleObject[] brailleObjects = current.getBrailleObjects();
                if (brailleObjects != null) {
                    final String searchText = pendingRequest.searchText;
                    for (BrailleObject checkObj : brailleObjects) {
                        final String s = checkObj.getText();
                        // Only the object text is lowercased, so matching is case-insensitive only
                        // when searchText is already lowercase.
                        if (s != null && s.toLowerCase().contains(searchText)) {
                            // The range comes from the request's first offset and length, not from
                            // where contains matched; offset 5 with length 3 gives 5 to 8.
                            start = pendingRequest.offsets.getFirst();
                            end = start + pendingRequest.lengths.getFirst();
                            obj = checkObj;
                            break;
                        }
                    }
                }
            }
        }

        if (searchUpdate != null) {
            buffer.updates.remove(searchUpdate);
            searchUpdate = null;
        }

        if (obj != null) {
            searchUpdate = buffer.new BufferUpdate();
            buffer.updates.add(searchUpdate);
            searchUpdate.begin(obj, start, obj, end);
            searchUpdate.commit();
            buffer.moveCursorTo(searchUpdate.startObject, searchUpdate.startIndex);
        }
    }

    /**
     * pendingNode is recorded before any early return, so updateHighlight always sees the latest
     * focus. A node not in the current buffer triggers a rebuild of the row around it.
     */
    public void onNodeFocused(AccessibilityControl node) {
        synchronized (lock) {
            pendingNode = node;
        }
        final boolean back = pendingBack;
        pendingBack = false;

        //Bail if we aren't on a Fire Tablet or we're not connected to a braille display
        if (!SystemUtils.isFireTablet() || !brailleManager.isConnected()) {
            return;
        }

        // Checked after the lock so a null focus still clears pendingNode.
        if (node == null) {
            return;
        }

        if (brailleManager.currentSurface == brailleManager.textSurface) {
            brailleManager.activateSurface(buffer);
        }
        Integer foundPosition = nodeOffsets.get(node);
        if (foundPosition == null) {
            boolean success = focusRow(node);
            if (!success) {
                return;
            }

            rebuildBuffer();

            // Can still be null when focusRow settled on a different control; the cursor then
            // stays put but highlights are refreshed.
            foundPosition = nodeOffsets.get(node);
        }

        if (foundPosition != null) {
            // Layout refresh first, because moveCursorTo reads objectStarts and segmentStarts,
            // which rebuildBuffer left empty.
            brailleManager.refresh(false);
            final int offset = foundPosition;
            // The offset is an index into buffer.objects; the range check keeps a stale entry from
            // throwing.
            if (offset >= 0 && offset < buffer.objects.size()) {
                final BrailleObject obj = buffer.objects.get(offset);
                buffer.moveCursorTo(obj, 0);
            }
        }

        refreshHighlights();
        brailleManager.refresh();

        // After a backward HTML move the cursor ends on the last segment instead of the node's
        // start.
        if (back) {
            buffer.moveToEnd();
        }
        return;
    }

    // Set the currently focused AccessibilityControl, and locate
    // the container node of the content it represents.
    public void setCurrentNode(@Nullable AccessibilityControl newNode) {
        // containerNode changes only for a non-null node; passing null keeps the old container.
        focusNode = newNode;
        if (newNode != null) {
            containerNode = ControlHelper.isScrollContainer(newNode) ? newNode :
                ControlTraversal.getParentMatching(focusNode, ControlHelper.scrollContainerFilter);
        }
    }
}
