/*
 * Rebuilds a braille navigator's view after screen content changes. With forceRefresh it keeps or
 * advances the current node; without it, it steps back to focus a row near the end of the
 * container. Both paths rebuild the buffer and highlights before the braille manager refreshes,
 * and the non-forced path also moves the buffer to its end.
 */
package app.bluetooth;

import com.amazon.logan.braille.BrailleManager;
import com.amazon.logan.braille.BrailleNavigator;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlHelper;
import accessibility.controls.ControlTraversal;

public final class BrailleRefreshTask implements Runnable {

    public final BrailleNavigator display;
    public final boolean forceRefresh;

    public BrailleRefreshTask(BrailleNavigator display, boolean forceRefresh) {
        this.display = display;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void run() {
        AccessibilityControl lastNode = display.lastVisitedNode;
        AccessibilityControl newNode = lastNode;
        if (forceRefresh) {
            // Refresh the current node.
            if (lastNode != null && lastNode.refresh()) {
                // The old node needs refreshed, move to the next node.
                newNode = display.findNextNode(lastNode);
            }
            // Reached only when lastNode was null or findNextNode returned null, since otherwise
            // newNode still holds lastNode; the field is read again and, if set, searched from
            // with the container cleared.
            if (newNode == null) {
                lastNode = display.lastVisitedNode;
                if (lastNode != null) {
                    display.containerNode = null;
                    newNode = display.findNextNode(lastNode);
                    display.setCurrentNode(newNode);
                }
            }
            else {
                display.setCurrentNode(newNode);
            }
        }
        else {
            // Step back from the focused node if it refreshed.
            newNode = display.focusNode;
            if (newNode != null && newNode.refresh()) {
                newNode = display.findPrevNode(newNode);
            }
            else {
                // Otherwise start from the deepest last child of the container.
                newNode = ControlTraversal.getDeepestLastChild(display.containerNode);
                // Steps back when the deepest last child is not a node that would be spoken.
                if (!ControlHelper.shouldSpeakNode(newNode)) {
                    newNode = display.findPrevNode(newNode);
                }
            }
            display.focusRow(newNode);
        }
        // Rebuild the buffer and set the highlights
        display.rebuildBuffer();
        display.refreshHighlights();
        BrailleManager b = display.brailleManager;
        // The non-forced path refreshes once with false, moves the buffer to its end and redoes
        // highlights only if that moved it, then does the final refresh below.
        if (!forceRefresh) {
            b.refresh(false);
            if (display.buffer.moveToEnd()) {
                display.refreshHighlights();
            }
        }
        b.refresh();
    }
}
