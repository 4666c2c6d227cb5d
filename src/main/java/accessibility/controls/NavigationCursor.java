package accessibility.controls;

import static android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_SELECTION;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import accessibility3.DebugUtils;
import accessibility3.LocaleUtils;
import app.accessibility3.SystemPropertyConfig;
import app.accessibility3.LoganCore;
import app.accessibility3.SoundAlertPlayer;
import app.dialogs.BuildUtils;
import app.dialogs.SystemUtils;
import app.dialogs.WindowBoundsComparator;

import amazon.fluid.widget.IntEnums;

import com.amazon.logan.R;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;

import java.text.BreakIterator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Navigates between and within accessibility information.
 * <p/>
 * This class maintains the current position of the speech cursor on the screen
 * and navigates forward and backward on the screen over controls and over
 * individual characters, words or sentences.
 * <p/>
 */
public final class NavigationCursor {
    public static final boolean DEBUG = BuildUtils.isDevBuild;

    /** The various text based navigation units. */
    public enum NavigationUnit {
        None,
        CustomActions,
        Character,
        Word,
        Sentence,
        Control,
        Focusable,
        Window,
        Heading,
        // html navigation
        HTMLList,
        HTMLListItem,
        HTMLLink,
        HTMLControl,
        VerticalNavigation,
        Table,
        EndOfTable,
        EndOfList
    }

    /** The various navigation directions that the cursor can be moved */
    public enum NavigationDirection {
        None,
        Forward,
        Backward
    }

    /**
     * Interface for receiving information about the current navigation focus.
     */
    public interface NavigationListener {
        /**
         * Callback to indicate the current control has changed.
         */
        void onCurrentControlChanged(@Nullable AccessibilityControl currentControl, boolean userInitiated);

        /**
         * Callback to indicate that a navigation request has been completed.
         */
        void onNavigationCompleted(@NonNull NavigationUnit unit, @NonNull NavigationDirection direction, boolean success);
    }

    /** The service that owns this cursor. */
    @NonNull public final LoganCore service;

    /**
     * The accessibility control that is currently selected.
     */
    @Nullable public AccessibilityControl currentControl;

    /** The current text that can be navigated with the cursor */
    @Nullable public String currentText;
    /**
     * This is written only by setCurrentText and is true for null and "" alike. Text-unit methods
     * test it before touching currentText, which may be null.
     */
    public boolean textEmpty;

    /**
     * Current index in {@link #currentText}
     */
    public int cursorIndex = -1;

    /** The current unit of with which to navigate by. */
    @NonNull public NavigationUnit unit = NavigationUnit.None;

    /** The current direction in which to navigate by. */
    @NonNull public NavigationDirection direction = NavigationDirection.None;

    /** The locale used for the break iterators. */
    @NonNull public Locale locale;

    /** A character based break iterator. */
    @NonNull public BreakIterator characterIterator;

    /** A word based break iterator for the current string */
    @NonNull public BreakIterator wordIterator;

    /** A sentence based break iterator for the current string */
    @NonNull public BreakIterator sentenceIterator;

    /**
     * The scroll container of the current control, or its matching ancestor.
     */
    @Nullable public AccessibilityControl scrollScope;

    /**
     * A node that bounds the traversal when set.
     *
     * <p>The value is mutated by multiple threads and protected by {@link #lock}.</p>
     */
    @GuardedBy("lock")
    @Nullable public AccessibilityControl traversalBound;

    /**
     * This guards traversalBound. Navigation copies that field into a local under the lock and then
     * uses the copy.
     */
    @NonNull public final Object lock = new Object();

    /** The list of listeners to be notified of state changes in the cursor. */
    @NonNull public final CopyOnWriteArrayList<NavigationListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The current navigation mode.
     */
    @NonNull public int mode = 1;

    /**
     * This holds the last userInitiated value passed to notifyNavigationCompleted.
     */
    public boolean announce = true;

    /**
     * This is set when a control accepts a next or previous HTML element action. While it is set,
     * moveToControl keeps the unit and direction and announces HTML content; the next
     * moveToControl clears it.
     */
    public boolean htmlNavigationPending = false;

    /**
     * True while the current control is the first control of the active window that
     * resetToActiveControl put there; any other assignment clears it.
     */
    public boolean mustReadFromTop = false;

    @WorkerThread
    public NavigationCursor(@NonNull LoganCore service) {
        this.service = service;
        // The locale and the iterators are fixed here; setCurrentText only swaps their text.
        locale = LocaleUtils.getCurrentLocale(service.service);
        characterIterator = BreakIterator.getCharacterInstance(locale);
        wordIterator = BreakIterator.getWordInstance(locale);
        sentenceIterator = BreakIterator.getSentenceInstance(locale);
    }

    /**
     * Gives focus to
     * 1. Next focusable node when navigating forward
     * 2. Previous focusable node when navigating backward
     *
     * @param direction  The direction in which traverse the view hierarchy
     */
    public final void seekFocusableNode(@NonNull NavigationDirection direction) {
        // The search starts from the scroll scope, not from the current control. Going backward it
        // starts from the scope's deepest last child.
        AccessibilityControl control = scrollScope;
        if (control == null) {
            notifyNavigationCompleted(false, true);
            return;
        }

        if (direction == NavigationDirection.Backward) {
            control = ControlTraversal.getDeepestLastChild(control);
        }

        // The tracker ends the walk when a control repeats, so a cyclic tree cannot loop forever.
        ControlTracker controlTracker = new ControlTracker();
        while (
                control != null
                        && !ControlHelper.shouldSpeakNode(control)
                        && controlTracker.addControl(control)
        ) {
            if (direction == NavigationDirection.Forward) {
                control = ControlTraversal.getNextFocusable(control, null, false);
            } else if (direction == NavigationDirection.Backward) {
                control = ControlTraversal.getPreviousFocusable(control, false);
            }
        }

        if (control != null) {
            focusControl(control);
        } else {
            notifyNavigationCompleted(false, true);
        }
    }

    @WorkerThread
    public final void previousCharacter() {
        unit = NavigationUnit.Character;
        direction = NavigationDirection.Backward;
        if (currentControl == null) {
            notifyNavigationCompleted(false, true);
            return;
        }

        if (textEmpty) {
            // navigate backward to control
            if (isEditingFocused()) {
                notifyNavigationCompleted(false, true);
            } else {
                navigateBackward();
            }
            return;
        }

        // preceding accepts offsets up to the length. Past the end, last() gives the length and
        // previous() gives the start of the final character, 2 for "abc". A cursor already at DONE
        // stays there and leaves the control below.
        if (cursorIndex != BreakIterator.DONE) {
            if (cursorIndex <= currentText.length()) {
                cursorIndex = characterIterator.preceding(cursorIndex);
            } else {
                cursorIndex = characterIterator.last();
                cursorIndex = characterIterator.previous();
            }
        }

        // Stepping back from 0 returns DONE. An edited field is held at 0 and reports the edge;
        // any other control hands over to the previous control.
        if (cursorIndex == BreakIterator.DONE) {
            if (isEditingFocused()) {
                // inform user at edge
                cursorIndex = characterIterator.first();
                notifyNavigationCompleted(false, true);
            } else {
                // navigate backward to control
                navigateBackward();
            }
            return;
        }

        // success! inform user
        notifyNavigationCompleted(true, true);
    }

    @WorkerThread
    public final void previousControl() {
        unit = NavigationUnit.Control;
        direction = NavigationDirection.Backward;
        if (refreshCurrentControl()) {
            navigateBackward();
        }
    }

    @WorkerThread
    public final void previousSentence() {
        unit = NavigationUnit.Sentence;
        direction = NavigationDirection.Backward;

        if (currentControl == null) {
            notifyNavigationCompleted(false, true);
            return;
        }

        if (textEmpty || cursorIndex == BreakIterator.DONE || cursorIndex == 0) {
            if (isEditingFocused()) {
                // inform user at edge
                notifyNavigationCompleted(false, true);
            } else {
                // navigate backward to control
                navigateBackward();
            }
            return;
        }

        if (cursorIndex > currentText.length()) {
            // position cursor after the end of the string for backward navigation
            cursorIndex = sentenceIterator.last();
        }

        int sentenceIndex = cursorIndex;
        // Stepping back one character keeps the current sentence's own start from being returned
        // again.
        if (isSentenceBoundary(sentenceIndex)) {
            sentenceIndex = characterIterator.preceding(sentenceIndex);
        }

        // Move backward over any non boundary characters.
        while (sentenceIndex != BreakIterator.DONE
                && !isSentenceBoundary(sentenceIndex)) {
            sentenceIndex = sentenceIterator.preceding(sentenceIndex);
        }

        if (sentenceIndex == BreakIterator.DONE) {
            // we are the beginning of the sentence, keep moving back
            if (isEditingFocused()) {
                // inform user at edge
                notifyNavigationCompleted(false, true);
            } else {
                // navigate backward to control
                navigateBackward();
            }
            return;
        }

        // get the previous sentence boundary
        cursorIndex = sentenceIndex;

        // success! inform user
        notifyNavigationCompleted(true, true);
    }

    @WorkerThread
    public final void previousWord() {
        unit = NavigationUnit.Word;
        direction = NavigationDirection.Backward;

        if (currentControl == null) {
            notifyNavigationCompleted(false, true);
            return;
        }

        // At 0 or DONE there is no earlier word in this text.
        if (textEmpty || cursorIndex == BreakIterator.DONE || cursorIndex == 0) {
            if (isEditingFocused()) {
                // inform user at edge
                notifyNavigationCompleted(false, true);
            } else {
                // navigate backward to control
                navigateBackward();
            }
            return;
        }

        if (cursorIndex > currentText.length()) {
            // position cursor after the end of the string for backward navigation
            cursorIndex = wordIterator.last();
        }

        int wordIndex = cursorIndex;
        // Starting on a word start would find that same word again, so the search first steps one
        // character back. In "Hi, you" a cursor at 4 steps to 3, then back through 2 to 0.
        if (isWordBoundary(wordIndex)) {
            // If were am currently at the start of a word than we need to move
            // backward one character.
            wordIndex = characterIterator.preceding(wordIndex);
        }

        // Move backward over any non boundary characters.
        while (wordIndex != BreakIterator.DONE
                && !isWordBoundary(wordIndex)) {
            wordIndex = wordIterator.preceding(wordIndex);
        }

        if (wordIndex == BreakIterator.DONE) {
            // we are the beginning of the text, keep moving back
            if (isEditingFocused()) {
                // inform user at edge
                notifyNavigationCompleted(false, true);
            } else {
                // navigate backward to control
                navigateBackward();
            }
            return;
        }

        // get the previous word boundary
        cursorIndex = wordIndex;

        // success! inform user
        notifyNavigationCompleted(true, true);
    }

    /**
     * Collects all text from a control and updates {@link #currentText}.
     */
    @WorkerThread
    public final void collectControlText() {
        String text;
        if (currentControl != null) {
            StringBuilder builder = new StringBuilder();
            AccessibilityControl control = currentControl;
            String separator = service.service.getString(R.string.control_separator);
            ControlTracker controlTracker = new ControlTracker();
            // start with the passed in control
            controlTracker.addControl(control);
            CharSequence contentDescription = control.getContentDescription();
            // A non-null content description wins over the text, even when it is empty, and the
            // children are then not read. Only direct children are read, one level deep, joined
            // with the control_separator string.
            if (contentDescription == null) {
                contentDescription = control.getText();
            }
            if (contentDescription != null) {
                if (builder.length() != 0) {
                    builder.append(separator);
                }
                builder.append(contentDescription);
            }
            // Only search the children when the control itself has no text.
            else if (control.getChildCount() > 0) {
                for (int i = 0, count = control.getChildCount(); i < count; i++) {
                    AccessibilityControl child = control.getChild(i);
                    if (child != null) {
                        // A child the tracker has already seen ends the scan, keeping the text
                        // collected so far.
                        if (!controlTracker.addControl(child)) {
                            if (DebugFlags.enabled) {
                                Log.w("ControlUtils", "Corrupt node tree detected in addTextFromControl.");
                            }
                            break;
                        }
                        contentDescription = child.getContentDescription();
                        if (contentDescription == null) {
                            contentDescription = child.getText();
                        }
                        if (contentDescription != null) {
                            if (builder.length() != 0) {
                                builder.append(separator);
                            }
                            builder.append(contentDescription);
                        }
                    }
                }
            }
            // A control with no text anywhere gives "" rather than null; both values set
            // textEmpty.
            text = builder.toString();
        } else {
            text = null;
        }
        setCurrentText(text);
    }

    /**
     * Modifies {@link #cursorIndex} to the first or last boundary of the iterator.
     *
     * @param moved whether the current control has moved
     * @param iterator text analyzer
     */
    public final void adjustIndexOnNavigate(boolean moved, @NonNull BreakIterator iterator) {
        // This only acts right after a successful move onto a control that has text and whose
        // cursor is still DONE, which is what notifyCurrentControlChanged leaves for any control
        // that is not an edited field. Going forward the cursor goes to the first unit. Going
        // backward it goes to the start of the last unit: for the word iterator on "one two",
        // last() is 7 and previous() is 4, so a backward word move into that control lands on
        // "two".
        if (!moved) {
            return;
        }
        if (textEmpty) {
            return;
        }
        if (cursorIndex != BreakIterator.DONE) {
            return;
        }
        if (direction == NavigationDirection.Forward) {
            cursorIndex = iterator.first();
        } else if (direction == NavigationDirection.Backward) {
            iterator.last();
            cursorIndex = iterator.previous();
            if (cursorIndex == BreakIterator.DONE) {
                cursorIndex = BreakIterator.DONE;
            }
        }
    }

    @WorkerThread
    public final void moveToControl(@Nullable AccessibilityControl control) {
        // A new control is announced unless it is HTML content. HTML content is announced only
        // when an HTML element move made it current.
        moveToControl(control, control != null && (!control.isHtml() || htmlNavigationPending));
    }

    @WorkerThread
    public final void moveToControl(@Nullable AccessibilityControl control, boolean announce) {
        // This compares identity, not equals, so a different wrapper for the same node counts as a
        // change.
        boolean controlChanged = control != currentControl;
        if (controlChanged) {
            // While an HTML element move is pending, the unit and direction that request set are
            // kept for the completion callback.
            if (!htmlNavigationPending) {
                unit = NavigationUnit.Control;
                direction = NavigationDirection.None;
            }
            assignCurrentControl(control);
        }
        // The pending flag is cleared on every call, whether or not the control changed.
        htmlNavigationPending = false;
        updateMode(control != null
                ? (control.isVisibleToUser() ? 6 : 2)
                : 1);
        // Passing the current control again sends no callbacks.
        if (controlChanged) {
            notifyCurrentControlChanged();
            notifyNavigationCompleted(true, announce);
        }
    }

    public final void assignCurrentControl(@Nullable AccessibilityControl control) {
        if (DEBUG && ((SystemPropertyConfig.ENABLED ? SystemPropertyConfig.focusLevel : 0) & 1) != 0) {
            Objects.toString(currentControl);
            Objects.toString(control);
            new Throwable("mCurrentControl := " + control);
        } else {
            Objects.toString(currentControl);
            Objects.toString(control);
        }
        // This is the only write to currentControl, and it notifies nobody. Callers that want the
        // text, scroll scope and cursor refreshed call notifyCurrentControlChanged.
        mustReadFromTop = false;
        currentControl = control;
    }

    @WorkerThread
    public final void setCurrentText(@Nullable String text) {
        currentText = text;
        textEmpty = TextUtils.isEmpty(text);

        // initialize iterator with string
        if (currentText != null) {
            characterIterator.setText(currentText);
            wordIterator.setText(currentText);
            sentenceIterator.setText(currentText);
        }
    }

    @WorkerThread
    public final void updateMode(@NonNull int newMode) {
        // Modes 1 and 6 always replace or get replaced; otherwise only a higher mode wins.
        boolean change = mode == 1
                || mode == 6
                || newMode == 1
                || newMode == 6
                || newMode - 1 > IntEnums.ordinal(mode);
        if (change) {
            mode = newMode;
        }
    }

    /**
     * This always reports a user-initiated success, even when the control is unchanged, and it
     * refreshes the text, scroll scope and cursor index.
     */
    public final void focusControl(AccessibilityControl control) {
        assignCurrentControl(control);
        notifyCurrentControlChanged();
        notifyNavigationCompleted(true, true);
    }

    /**
     * Checks if the {@link #currentControl} is still valid. If current node is out
     * of date, sets {@link #currentControl} to be the root of the active window.
     *
     * @return true if refresh succeeded, false if the current node could not be refreshed.
     */
    @WorkerThread
    public final boolean refreshCurrentControl() {
        DebugUtils.describe(currentControl);

        if (currentControl != null && currentControl.refresh()) {
            return true;
        }

        Log.w("LoganCursor", "Cursor position seems invalid. Resetting it to active window.");

        AccessibilityNodeInfoControl activeWindowNode = service.getActiveRootControl();
        if (activeWindowNode != null) {
            assignCurrentControl(activeWindowNode);
            notifyNavigationCompleted(false, true);
        }

        // The result is false even after resetting to the active root, so the caller does not
        // navigate from that reset position. With no active root, currentControl is left as it is
        // and nothing is notified.
        return false;
    }

    /**
     * Move the current control to focused control.
     *
     * @param focusedControl the newly focused control
     */
    @WorkerThread
    public final void onAccessibilityFocusChanged(@Nullable AccessibilityControl focusedControl) {
        if (focusedControl != currentControl
                && focusedControl != null
        ) {
            // A focus event for a stale node clears the current control without announcing it.
            if (!focusedControl.refresh()) {
                moveToControl(null, false);
            } else {
                // Unlike focusControl, this keeps the text, scroll scope and cursor index of the
                // previous control.
                assignCurrentControl(focusedControl);
                updateMode(focusedControl.isVisibleToUser()
                        ? 6 : 2);
            }
        }

        // Listeners get a non-user completion on every call, including events that were ignored
        // above.
        notifyNavigationCompleted(false, false);
    }

    @WorkerThread
    public final synchronized void resetToActiveControl(boolean userInitiated) {
        // Backward is the direction the completion reports; adjustIndexOnNavigate does nothing for
        // the Control unit.
        unit = NavigationUnit.Control;
        direction = NavigationDirection.Backward;
        AccessibilityControl activeControl = findActiveControl();
        if (activeControl != null) {
            assignCurrentControl(activeControl);
            mustReadFromTop = true;
            notifyCurrentControlChanged();
            notifyNavigationCompleted(true, userInitiated);
        } else {
            notifyNavigationCompleted(false, userInitiated);
        }
    }

    @Nullable
    @WorkerThread
    public final AccessibilityControl getCurrentControl() {
        return currentControl;
    }

    @Nullable
    @WorkerThread
    public final String getCurrentSentence() {
        if (textEmpty || cursorIndex == BreakIterator.DONE || cursorIndex > currentText.length()) {
            return null;
        }
        // Example "Hi. Go." with sentence starts at 0 and 4 ("hi" not being an abbreviation): a
        // cursor at 5 gives start 4. The end of the text is never a start, so the loop runs out
        // and the span ends at last(), 7, giving "Go.".
        int start = findSentenceStart();
        int end = sentenceIterator.following(start);
        while (end != BreakIterator.DONE
                && !isSentenceBoundary(end)) {
            end = sentenceIterator.following(end);
        }

        if (end == BreakIterator.DONE) {
            end = sentenceIterator.last();
        }
        return currentText.substring(start, end).trim();
    }

    @Nullable
    @WorkerThread
    public final String getCurrentWord() {
        // A cursor exactly at the length is allowed and yields the last word.
        if (textEmpty || cursorIndex == BreakIterator.DONE || cursorIndex > currentText.length()) {
            return null;
        }
        // The span runs from the word start to the next accepted start, so trailing punctuation
        // stays in: in "Hi, you" a cursor at 0 gives "Hi,". With no later start, the span ends at
        // the end of the text, so a cursor at 5 gives "you".
        int start = findWordStart();
        int end = wordIterator.following(start);
        while (end != BreakIterator.DONE
                && !isWordBoundary(end)) {
            end = wordIterator.following(end);
        }

        if (end == BreakIterator.DONE) {
            end = wordIterator.last();
        }
        return currentText.substring(start, end).trim();
    }

    @Nullable
    @WorkerThread
    public final AccessibilityControl findActiveControl() {
        // traverse nodes looking for the first node to speak
        AccessibilityControl activeWindowNode = service.getActiveRootControl();
        AccessibilityControl focusableControl = activeWindowNode;

        ControlTracker controlTracker = new ControlTracker();
        while (
                focusableControl != null
                        && !ControlHelper.shouldSpeakNode(focusableControl)
                        && controlTracker.addControl(focusableControl)
        ){
            // Return the first node to speak in an inorder traversal of the accessibility tree.
            focusableControl = ControlTraversal.getNextFocusable(focusableControl, null, false);
        }
        return focusableControl;
    }

    @Nullable
    @WorkerThread
    public final AccessibilityControl findLastControl() {
        // This mirrors findActiveControl, walking backward from the deepest last child.
        AccessibilityControl activeControl = ControlTraversal.getDeepestLastChild(
                service.getActiveRootControl());
        AccessibilityControl focusableControl = activeControl;

        ControlTracker controlTracker = new ControlTracker();
        while (
                focusableControl != null
                        && !ControlHelper.shouldSpeakNode(focusableControl)
                        && controlTracker.addControl(focusableControl)
        ) {
            focusableControl = ControlTraversal.getPreviousFocusable(focusableControl, false);
        }

        return focusableControl;
    }

    /**
     * Finds the beginning of the the current sentence within the {@link #currentText}.
     *
     * @return the cursor position within the current {@link #currentText} of the beginning of this
     *          sentence
     */
    @WorkerThread
    public final int findSentenceStart() {
        // From DONE, or when no accepted boundary lies before the cursor, the start is first(),
        // that is 0.
        int sentenceIndex = cursorIndex;

        // Find the beginning of this sentence or the last one.
        while (sentenceIndex != BreakIterator.DONE
                && !isSentenceBoundary(sentenceIndex)) {
            sentenceIndex = sentenceIterator.preceding(sentenceIndex);
        }
        return sentenceIndex == BreakIterator.DONE ?
                sentenceIterator.first() : sentenceIndex;
    }

    /**
     * Finds the start of the word that contains {@link #cursorIndex}.
     *
     * @return the cursor position within {@link #currentText} for beginning of this
     *          word.
     */
    @WorkerThread
    public final int findWordStart() {
        int wordIndex = cursorIndex;

        // Find the beginning of this word or the end of the last one.
        while (wordIndex != BreakIterator.DONE
                && !isWordBoundary(wordIndex)) {
            wordIndex = wordIterator.preceding(wordIndex);
        }
        return wordIndex == BreakIterator.DONE ?
                wordIterator.first() : wordIndex;
    }

    @WorkerThread
    public final boolean advanceFromControl(@NonNull AccessibilityNodeInfoControl nextControl) {
        // Starting from the deepest last child puts the search after the whole subtree of
        // nextControl.
        AccessibilityControl focusableControl = ControlTraversal.getDeepestLastChild(nextControl);
        // next html element
        if (focusableControl != null && nextControl.isHtml() && focusableControl.isHtml()) {
            Bundle bundle = new Bundle();
            bundle.putString(ACTION_ARGUMENT_HTML_ELEMENT_STRING, "");
            // When both are HTML, the move is left to the HTML element action with an empty
            // element string, and its result is returned; the cursor is not moved here.
            return focusableControl.performAction(ACTION_NEXT_HTML_ELEMENT, bundle);
        }

        // Neither this control nor its last child is HTML
        if (focusableControl != null && !nextControl.isHtml() && !focusableControl.isHtml()) {
            ControlTracker controlTracker = new ControlTracker();
            // The do-while keeps the starting node itself from ever being chosen.
            do {
                focusableControl =
                        ControlTraversal.getNextFocusable(focusableControl, null, false);
            } while (focusableControl != null
                    && !ControlHelper.shouldSpeakNode(focusableControl)
                    && controlTracker.addControl(focusableControl));

            if (focusableControl != null) {
                moveToControl(focusableControl);
                return true;
            }

            // When no control is left, the cursor moves to the next window if there is no bounding
            // node. With a bounding node it stays and returns false.
            AccessibilityControl bound;
            synchronized (lock) {
                bound = traversalBound;
            }
            if (bound == null) {
                // no more focusable children, go to another window
                unit = NavigationUnit.Window;
                direction = NavigationDirection.Forward;
                moveToNewWindow();
                return true;
            } else {
                // Stay with the current control.
                return false;
            }
        }

        focusableControl =
                ControlTraversal.getNextFocusable(nextControl, null, true);

        if (focusableControl != null) {
            // Move to this control.
            moveToControl(focusableControl);
            return true;
        }

        return false;
    }

    /**
     * Handles navigation that starts at or ends in a table cell.
     * @return if the navigation was handled here
     */
    @WorkerThread
    public final boolean moveWithinText() {
        NavigationUnit unit = this.unit;
        boolean moveBackward = direction == NavigationDirection.Backward;

        // if the control is a table cell, text units do not leave the cell
        if (currentControl instanceof TableCellControl) {
            // In a table cell, text units never leave the cell. soundAlertPlayer announces 4 going
            // backward or 5 going forward, and the cursor parks at DONE or one past its index.
            if (unit == NavigationUnit.Character
                    || unit == NavigationUnit.Word
                    || unit == NavigationUnit.Sentence) {
                service.soundAlertPlayer.announce(moveBackward
                        ? 4
                        : 5);
                cursorIndex = moveBackward ? BreakIterator.DONE : cursorIndex + 1;
                // Note, returning true here even when we didn't actually move. We will inform the
                // user that they are at the boundary on false otherwise.
                return true;
            }

            AccessibilityControl nextFocusable = moveBackward
                    ? ControlTraversal.getPreviousFocusable(currentControl, false)
                    : ControlTraversal.getNextFocusable(currentControl, null, false);
            // A neighbour whose text equals the blank resource string is focused directly.
            if (nextFocusable != null && TextUtils.equals(service.service.getString(R.string.blank),
                    nextFocusable.getText())) {
                focusControl(nextFocusable);
                return true;
            }
        }

        // when moving backward from outside a table into a table cell, focus that cell
        AccessibilityControl focusableControl = ControlTraversal.getPreviousFocusable(currentControl, true);
        if (currentControl != null && focusableControl != null) {
            TableCellControl currentTableCell = ControlTraversal.findTableCell(currentControl);
            TableCellControl previousTableCell = ControlTraversal.findTableCell(focusableControl);
            // This applies only backward: leaving a control that is outside any table focuses the
            // cell containing the previous focusable.
            if (moveBackward && currentTableCell == null && previousTableCell != null) {
                focusControl(previousTableCell);
                return true;
            }
        }
        return false;
    }

    public final void navigateToHtmlElement(@NonNull NavigationUnit targetElement,
                                       @NonNull NavigationDirection directionIn) {
        // These are set before any check so that failure callbacks report the request.
        unit = targetElement;
        direction = directionIn;

        if (currentControl == null) {
            notifyNavigationCompleted(false, true);
            return;
        }

        int action;
        if (directionIn == NavigationDirection.Forward) {
            action = ACTION_NEXT_HTML_ELEMENT;
        } else if (directionIn == NavigationDirection.Backward) {
            action = ACTION_PREVIOUS_HTML_ELEMENT;
        } else {
            notifyNavigationCompleted(false, true);
            return;
        }

        String htmlElementString;
        switch (targetElement) {
            case HTMLControl:
                htmlElementString = "control";
                break;

            case HTMLLink:
                htmlElementString = "link";
                break;

            case HTMLList:
                htmlElementString = "list";
                break;

            case HTMLListItem:
                htmlElementString = "list_item";
                break;

            case Table:
                htmlElementString = "table";
                break;

            // Headings are searched as "section" elements.
            case Heading:
                htmlElementString = "section";
                break;

            default:
                if (DEBUG) {
                    Log.w("LoganCursor", "Unrecognized target HTML element: " + targetElement);
                }
                notifyNavigationCompleted(false, true);
                return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(ACTION_ARGUMENT_HTML_ELEMENT_STRING, htmlElementString);
        // Only a refused action is reported here; a successful one returns without a completion
        // callback.
        if (!currentControl.performAction(action, bundle)) {
            notifyNavigationCompleted(false, true);
        } else {
            htmlNavigationPending = true;
        }
    }

    public final void navigateForward() {
        if (moveWithinText()) {
            return;
        }

        AccessibilityControl currentControl = this.currentControl;
        if (currentControl != null && currentControl.isHtml()) {
            AccessibilityControl nextControl =
                    ControlTraversal.getNextFocusable(this.currentControl, null, false);
            Objects.toString(nextControl);

            // When the next control after HTML content is a table, a cell of that table is focused
            // instead of the table itself. The second cell search runs only when the first finds
            // none.
            if (nextControl instanceof TableControl) {
                TableControl table = (TableControl) nextControl;
                TableCellControl preferredCell = (TableCellControl) ControlTraversal.streamFrom(null,
                                new TableCellControl.ForwardCellIterator(null, table, new NodeTypeFilter(10)))
                        .filter(new TypeFilter(9))
                        .map(new CastFunction(7))
                        .filter(new CellPredicate(0, 0, 2))
                        .findFirst()
                        .orElse(null);
                focusControl(preferredCell == null
                        ? (TableCellControl) ControlTraversal.streamFrom(null,
                                new TableCellControl.ForwardCellIterator(null, table, new NodeTypeFilter(9)))
                                .filter(new TypeFilter(0))
                                .map(new CastFunction(0))
                                .findFirst()
                                .orElse(null)
                        : preferredCell);
                return;
            }
        }

        if (currentControl != null) {
            List<AccessibilityNodeInfo.AccessibilityAction> actionList = currentControl.getActionList();
            if (actionList != null
                    && actionList.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_HTML_ELEMENT)) {
                Bundle bundle = new Bundle();
                bundle.putString(ACTION_ARGUMENT_HTML_ELEMENT_STRING, "");
                // A successful HTML element move marks the request pending and sends no completion
                // now. moveToControl later keeps the unit and direction and clears the flag.
                if (currentControl.performAction(ACTION_NEXT_HTML_ELEMENT, bundle)) {
                    htmlNavigationPending = true;
                    return;
                }
            }
        }

        AccessibilityControl focusedControl = scrollScope;
        // Walk up the tree if the focused view cannot scroll forward or the current view is a
        // radial picker.
        if (focusedControl != null
                && ((focusedControl.getActions() & ACTION_SCROLL_FORWARD) == 0
                || currentControl instanceof RadialPickerControl)) {
            focusedControl = ControlTraversal.getParentMatching(
                    focusedControl, ControlHelper.forwardScrollableFilter);
        }

        AccessibilityControl rootNode;
        // traversalBound is written from other threads, so it is read under the lock. It bounds the
        // search only when there is no container.
        synchronized (lock) {
            rootNode = focusedControl != null ? focusedControl : traversalBound;
        }
        AccessibilityControl nextControl =
            ControlTraversal.getNextFocusable(currentControl, rootNode, false);
        ControlTracker controlTracker = new ControlTracker();
        while (
                nextControl != null
                    && !ControlHelper.shouldSpeakNode(nextControl)
                    && controlTracker.addControl(nextControl)
        ) {
            // Advance to the next accessibility focusable node under the root Node
            nextControl = ControlTraversal.getNextFocusable(nextControl, rootNode, false);
        }

        // Nothing is left inside the container, so it is scrolled. If the scroll is refused, the
        // scope climbs to its matching ancestor and navigation retries. Once scrollScope is
        // null this branch is skipped, which ends the retries.
        if (nextControl == null && focusedControl != null) {
            if (!service.performScrollAction(focusedControl,
                    true,
                    new NavigateRunnable(this, 0))) {
                scrollScope = ControlTraversal.getParentMatching(
                        this.scrollScope,
                        ControlHelper.scrollContainerFilter);
                // Try the parent of the accessibility focus.
                navigateForward();
            }
            return;
        }

        AccessibilityControl rootNode1;
        synchronized (lock) {
            rootNode1 = traversalBound;
        }

        // moveToNewWindow reads direction, so the caller must have set it; with None it reports
        // failure.
        if (nextControl != null) {
            focusControl(nextControl);
        } else if (rootNode1 == null) {
            // no more focusable children, go to another window
            moveToNewWindow();
        } else {
            notifyNavigationCompleted(false, true);
        }
    }

    public final void navigateBackward() {
        // Try to move within the text of the current control.
        if (moveWithinText()) {
            return;
        }

        if (currentControl != null) {
            List<AccessibilityNodeInfo.AccessibilityAction> actionList = currentControl.getActionList();
            if (actionList != null
                    && actionList.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_HTML_ELEMENT)) {
                Bundle bundle = new Bundle();
                bundle.putString(ACTION_ARGUMENT_HTML_ELEMENT_STRING, "");
                if (currentControl.performAction(ACTION_PREVIOUS_HTML_ELEMENT, bundle)) {
                    htmlNavigationPending = true;
                    return;
                }
            }
        }

        AccessibilityControl focusedControl = scrollScope;
        // Walk up the tree if the focused view cannot scroll backward or the current view is a
        // radial picker.
        if (focusedControl != null
                && ((focusedControl.getActions() & ACTION_SCROLL_BACKWARD) == 0
                || currentControl instanceof RadialPickerControl)) {
            focusedControl = ControlTraversal.getParentMatching(
                    focusedControl, ControlHelper.backwardScrollableFilter);
        }

        AccessibilityControl rootNode;
        synchronized (lock) {
            rootNode = focusedControl != null ? focusedControl : traversalBound;
        }

        AccessibilityControl previousFocusable =
                ControlTraversal.getPreviousFocusable(currentControl, false);

        ControlTracker controlTracker = new ControlTracker();
        // The walk also stops at the scope root, so it never climbs above the container.
        while (
                previousFocusable != null
                    && !ControlHelper.shouldSpeakNode(previousFocusable)
                    && previousFocusable != rootNode
                    && controlTracker.addControl(previousFocusable)
        ){
            previousFocusable = ControlTraversal.getPreviousFocusable(previousFocusable, false);
        }

        // Reaching the container itself means nothing earlier lies inside it, so it is scrolled
        // back, with the same widening retry as in navigateForward.
        if (focusedControl != null && previousFocusable == focusedControl) {
            if (!service.performScrollAction(focusedControl,
                    false,
                    new NavigateRunnable(this, 1))) {
                scrollScope = ControlTraversal.getParentMatching(
                        this.scrollScope, ControlHelper.scrollContainerFilter);
                // Try the parent of the accessibility focus.
                navigateBackward();
            }
            return;
        }

        AccessibilityControl rootNode1;
        synchronized (lock) {
            rootNode1 = traversalBound;
        }

        if (rootNode1 != null && previousFocusable == rootNode1) {
            notifyNavigationCompleted(false, true);
            return;
        }

        if (previousFocusable == null) {
            // No previous control was found. Attempt to move back to
            // through window boundaries.
            moveToNewWindow();
        } else {
            // Finish navigation.
            focusControl(previousFocusable);
        }
    }

    @WorkerThread
    public final boolean isEditingFocused() {
        // This decides what happens at a text edge: in an edited field the move stops and reports
        // the edge, elsewhere it moves to the neighbouring control. All four conditions are
        // needed, including an input method window being present.
        return currentControl != null
                && currentControl.isEditable()
                && currentControl.isFocused()
                && service.hasInputMethodWindow;
    }

    public final boolean isSentenceBoundary(int sentenceIndex) {
        boolean result = false;
        // Offsets outside 0 to length - 1, including the end of the text, never count as sentence
        // starts.
        if (currentText != null
                && (sentenceIndex < 0 || sentenceIndex >= currentText.length())) {
            return result;
        }

        if (!sentenceIterator.isBoundary(sentenceIndex)) {
            return result;
        }

        boolean endOfAbbreviation = false;
        // Index 0 has no preceding word, so the abbreviation test is skipped there.
        if (sentenceIndex != 0 && sentenceIndex != BreakIterator.DONE) {
            List<String> abbreviations = Arrays.asList(
                    service.service.getResources().getStringArray(R.array.abbreviations));

            String lastWord = null;
            int wordEnd = sentenceIndex;

            // Example "Mr. Smith" with a sentence boundary at 4: the character step gives 3 and
            // the word iterator gives 2. The last word is then ".", so the code looks one word
            // further back and finds "Mr" at 0.
            if (isWordBoundary(wordEnd)) {
                // If we are at a word boundary, we are likely at the start of 'abd.  James Brown'
                // Move back one character to avoid getting the next word.
                wordEnd = characterIterator.preceding(wordEnd);
            }

            if (wordEnd != BreakIterator.DONE) {
                // Move back to the start of the last word.
                int wordIndex = wordIterator.preceding(wordEnd);

                if (wordIndex != BreakIterator.DONE) {
                    lastWord = currentText != null && wordIndex >= 0 && wordIndex <= currentText.length()
                            ? currentText.substring(wordIndex, wordEnd).trim() : null;

                    boolean previousWordFound = true;
                    if (lastWord != null && lastWord.equalsIgnoreCase(".")) {
                        // If the last word was a period, then it may be the last part of an abbreviation
                        // like "U.S." so look back one more word.
                        int previousWordIndex = wordIterator.preceding(wordIndex);
                        // A period with no word before it is not treated as the end of an
                        // abbreviation.
                        if (previousWordIndex == BreakIterator.DONE) {
                            previousWordFound = false;
                        } else if (currentText != null && previousWordIndex >= 0
                                && previousWordIndex <= currentText.length()) {
                            lastWord = currentText.substring(previousWordIndex, wordIndex).trim();
                        }
                    }

                    // Only the found word is lowercased, so list entries must be lowercase and,
                    // for the case above, written without the period ("mr") to match.
                    endOfAbbreviation = previousWordFound
                            && lastWord != null
                            && abbreviations.contains(lastWord.toLowerCase());
                }
            }
        }

        if (endOfAbbreviation) {
            // If last word is an abbreviation then we don't have the start
            // of a sentence (though we may be at the end).
            return result;
        }

        // Check for a quote character
        if (Character.codePointAt(currentText, sentenceIndex) == 8221 /*”*/
                || Character.codePointAt(currentText, sentenceIndex) == 34 /* " */) {
            // A quote that is the last character of the text does not start a sentence.
            if (sentenceIndex + 1 >= currentText.length()) {
                return false;
            }
        }

        sentenceIterator.preceding(sentenceIndex);
        result = true;

        return result;
    }

    public final boolean isWordBoundary(int index) {
        // The text length is read here, so currentText must not be null when this is called.
        if (index < 0 || index >= currentText.length()) {
            return false;
        }

        if (!wordIterator.isBoundary(index)) {
            return false;
        }

        // Only a boundary followed by a letter or digit starts a word. The exception is index 0,
        // the one offset for which preceding returns DONE. In "Hi, you" the iterator breaks at 0,
        // 2, 3, 4 and 7, and only 0 and 4 pass; 7 fails the range check above. The preceding call
        // also moves wordIterator's current position.
        if (Character.isLetterOrDigit(currentText.codePointAt(index))) {
            // Ensure that the current index is the first non
            // whitespace character.
            return true;
        } else if (wordIterator.preceding(index) == BreakIterator.DONE) {
            // There is no earlier boundary in the text.
            return true;
        }
        return false;
    }

    public final boolean navigateToHeading(@NonNull AccessibilityControl currentControl, boolean up) {
        // The parameter is checked despite its annotation: debug builds throw, others log and
        // return false.
        if (currentControl == null) {
            if (DEBUG) {
                throw new IllegalArgumentException("Passed in null control to navigate to a new heading from.");
            } else {
                Log.w("LoganCursor", "Tried to move to new heading with a null control");
                return false;
            }
        }

        AccessibilityControl focusableControl;
        if (up) {
            focusableControl = ControlTraversal.getPreviousFocusable(currentControl, false);
        } else {
            focusableControl = ControlTraversal.getNextFocusable(currentControl, null, false);
        }

        boolean foundNewHeading = false;
        ControlTracker controlTracker = new ControlTracker();
        while (
                focusableControl != null
                        && controlTracker.addControl(focusableControl)
        ) {
            // The starting control is never reported as the new heading, and unspeakable headings
            // are passed over.
            if (focusableControl.isHeading()
                    && focusableControl != this.currentControl
                    && ControlHelper.shouldSpeakNode(focusableControl)) {
                // New heading was found. The tracker guards against cyclic structures.
                foundNewHeading = true;
                break;
            }
            if (up) {
                focusableControl = ControlTraversal.getPreviousFocusable(focusableControl, false);
            } else {
                focusableControl = ControlTraversal.getNextFocusable(focusableControl, null, false);
            }
        }

        if (foundNewHeading) {
            focusControl(focusableControl);
        }
        return foundNewHeading;
    }

    /**
     * Moves the current control between windows.
     */
    public final void moveToNewWindow() {
        if (currentControl == null) {
            notifyNavigationCompleted(false, true);
            return;
        }

        AccessibilityWindowInfo currentWindow = currentControl.getWindow();
        if (currentWindow == null) {
            Log.w("LoganCursor", "Current control has null window in moveToNewWindow.");
            notifyNavigationCompleted(false, true);
            return;
        }

        List<AccessibilityWindowInfo> windows = service.windows;
        if (windows == null) {
            Log.w("LoganCursor", "List of top level windows is null in moveToNewWindow.");
            notifyNavigationCompleted(false, true);
            return;
        }

        // These removals and the sort below act on the list held in service.windows itself, not a
        // copy. When the device check holds and an input method window is present, only input
        // method windows remain.
        if (SystemUtils.isFireTV() && service.hasInputMethodWindow) {
            int size = windows.size();
            int i = 0;
            // size is decremented on removal and i is not advanced, so the element shifted into
            // slot i is checked as well.
            while (i < size) {
                AccessibilityWindowInfo window = windows.get(i);
                if (window.getType() != AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                    windows.remove(i);
                    --size;
                    continue;
                }
                ++i;
            }
        }

        // Neighbours are defined by bounds order, so the sort must come before the index lookup.
        Collections.sort(windows, new WindowBoundsComparator());

        int currentIndex = -1;
        for (int k = 0; k < windows.size(); ++k) {
            AccessibilityWindowInfo info = windows.get(k);
            if (currentWindow.equals(info)) {
                currentIndex = k;
                break;
            }
        }

        if (currentIndex == -1) {
            Log.w("LoganCursor", "Can't find current window index in moveToNewWindow");
            notifyNavigationCompleted(false, true);
            return;
        }

        int newWindowIndex = -1;
        if (direction == NavigationDirection.Forward) {
            newWindowIndex = currentIndex + 1;
        } else if (direction == NavigationDirection.Backward) {
            newWindowIndex = currentIndex - 1;
        }

        // There is no wrap-around: moving past the first or last window fails.
        if (newWindowIndex < 0 || newWindowIndex >= windows.size()) {
            Log.w("LoganCursor", "Can't move to window " + newWindowIndex);
            notifyNavigationCompleted(false, true);
            return;
        }

        AccessibilityWindowInfo targetWindow = windows.get(newWindowIndex);
        AccessibilityControl window = service.getControl(targetWindow.getRoot(), true);
        AccessibilityControl controlToFocus = window;

        // Backward moves, except moves by whole window, land on the new window's last speakable
        // control; all others take its first.
        if (direction == NavigationDirection.Backward
                && unit != NavigationUnit.Window) {
            controlToFocus = ControlTraversal.getDeepestLastChild(window);
            ControlTracker controlTracker = new ControlTracker();
            while (
                    controlToFocus != null
                        && !ControlHelper.shouldSpeakNode(controlToFocus)
                        && controlTracker.addControl(controlToFocus)
            ) {
                controlToFocus = ControlTraversal.getPreviousFocusable(controlToFocus, false);
            }
        } else {
            ControlTracker controlTracker = new ControlTracker();
            while (
                    controlToFocus != null
                        && !ControlHelper.shouldSpeakNode(controlToFocus)
                        && controlTracker.addControl(controlToFocus)
            ) {
                controlToFocus = ControlTraversal.getNextFocusable(controlToFocus, null, false);
            }
        }

        // With nothing speakable, the window root gets focus.
        if (controlToFocus == null) {
            // no accessibility focusable child, give accessibility focus to root
            controlToFocus = service.getControl(targetWindow.getRoot(), true);
            focusControl(controlToFocus);
        } else {
            // prefer the table cell that contains the control
            TableCellControl cell = ControlTraversal.findTableCell(controlToFocus);
            if (cell instanceof TableCellControl) {
                focusControl(cell);
            } else {
                focusControl(controlToFocus);
            }
        }
    }

    /**
     * Moves to the next or previous table, skipping over table cells.
     *
     * @param controlAccess the control to start the traversal from
     * @return true if a table was found and focused.
     */
    @WorkerThread
    public final boolean moveToNextTextBlock(@NonNull AccessibilityControl controlAccess) {
        final boolean moveBackward = direction == NavigationDirection.Backward;
        AccessibilityControl focusableControl = moveBackward
                ? ControlTraversal.getPreviousFocusable(controlAccess, false)
                : ControlTraversal.getNextFocusable(controlAccess, null, false);

        ControlTracker controlTracker = new ControlTracker();
        long lastAnnounceTime = 0;

        // Skip the table that contains the current cell when moving backward.
        boolean skipTable = currentControl instanceof TableCellControl
                && moveBackward;

        final LoganCore srv = service;
        final SoundAlertPlayer player = srv.soundAlertPlayer;

        boolean ok = false;
        while (focusableControl != null
                && controlTracker.addControl(focusableControl)
        ) {
            // Sound 26 plays at most once every 800 ms of uptime while the search runs.
            if (SystemClock.uptimeMillis() - lastAnnounceTime >= 800L) {
                // Play a sound to indicate that the search is ongoing
                player.announce(26);
                lastAnnounceTime = SystemClock.uptimeMillis();
            }

            // A cell is replaced by its table. Going forward, the search then continues after the
            // whole table, so cells are never visited one by one.
            if (focusableControl instanceof TableCellControl) {
                // Found a table cell. Get its table and skip the entire table
                final TableCellControl tableCell =
                        (TableCellControl) focusableControl;
                focusableControl = tableCell.table;
                if (!moveBackward) {
                    // Skip current table and move forward
                    focusableControl = ControlTraversal.getNextFocusable(focusableControl, null, true);
                }
            }

            if (!(focusableControl instanceof TableControl)) {
                focusableControl = moveBackward
                        ? ControlTraversal.getPreviousFocusable(focusableControl, false)
                        : ControlTraversal.getNextFocusable(focusableControl, null, false);
                continue;
            }

            if (skipTable) {
                // Skip the first table found once.
                focusableControl =
                        ControlTraversal.getPreviousFocusable(focusableControl, false);
                skipTable = false;
                continue;
            }

            // Arriving back at the current control counts as not found.
            if (focusableControl != currentControl) {
                ok = true;
            }
            break;
        }

        if (ok) {
            focusControl(focusableControl);

            // Scroll the outermost matching ancestor of the table.
            AccessibilityControl parent = focusableControl;
            AccessibilityControl scrollContainer = null;
            ControlTracker ancestorTracker = new ControlTracker();
            // This climbs through every matching ancestor and keeps the last one found, so the
            // outermost container is the one scrolled.
            while (
                    parent != null
                            && ancestorTracker.addControl(parent)
            ) {
                parent = ControlTraversal.getParentMatching(parent, ControlHelper.scrollContainerFilter);
                if (parent != null) {
                    scrollContainer = parent;
                }
            }
            if (scrollContainer != null) {
                scrollContainer.performAction(
                        moveBackward
                                ? ACTION_SCROLL_BACKWARD
                                : ACTION_SCROLL_FORWARD
                );
            }
            return true;
        } else {
            // When no table is found, this announces 4 or 5 by direction, as moveWithinText does
            // at a cell edge.
            player.announce(moveBackward
                    ? 4
                    : 5);
        }
        return false;
    }

    @WorkerThread
    public final void nextCharacter() {
        unit = NavigationUnit.Character;
        direction = NavigationDirection.Forward;
        if (currentControl == null) {
            notifyNavigationCompleted(false, true);
            return;
        }

        if (textEmpty) {
            // navigate forward to control
            if (isEditingFocused()) {
                // inform user at edge
                notifyNavigationCompleted(false, true);
            } else {
                navigateForward();
            }
            return;
        }

        // From DONE the first character is at 0, and at or past the end the index is clamped to
        // the length; otherwise the cursor steps one character. In "ab" it goes -1, 0, 1, then 2,
        // which is the end.
        cursorIndex = cursorIndex == BreakIterator.DONE
                ? characterIterator.first()
                : cursorIndex >= currentText.length()
                    ? currentText.length()
                    : characterIterator.following(cursorIndex);

        // In an edited field the caret is parked after the last character and the move is still
        // reported as a success. notifyNavigationCompleted then sets the selection to the end of
        // the text.
        if (cursorIndex == BreakIterator.DONE
                || cursorIndex == currentText.length()) {
            if (isEditingFocused()) {
                // inform user at edge
                cursorIndex = currentText.length();
                notifyNavigationCompleted(true, true);
            } else {
                // navigate forward to control
                navigateForward();
            }
            return;
        }

        // success! inform user
        notifyNavigationCompleted(true, true);
    }

    @WorkerThread
    public final void nextControl() {
        unit = NavigationUnit.Control;
        direction = NavigationDirection.Forward;
        if (refreshCurrentControl()) {
            navigateForward();
        }
    }

    @WorkerThread
    public final void nextSentence() {
        unit = NavigationUnit.Sentence;
        direction = NavigationDirection.Forward;

        if (currentControl == null) {
            notifyNavigationCompleted(false, true);
            return;
        }

        if (textEmpty || cursorIndex >= currentText.length()) {
            if (isEditingFocused()) {
                // inform user at edge
                notifyNavigationCompleted(false, true);
            } else {
                // navigate forward to control
                navigateForward();
            }
            return;
        }

        int sentenceIndex = cursorIndex;

        // Speak sentence at the beginning of the text
        if (sentenceIndex == BreakIterator.DONE) {
            cursorIndex = sentenceIterator.first();
            notifyNavigationCompleted(true, true);
            return;
        }

        // As with words, this always runs once DONE is excluded, and the search begins strictly
        // after the cursor.
        if (isSentenceBoundary(sentenceIndex)
                || ((sentenceIndex != BreakIterator.DONE)
                && !isSentenceBoundary(sentenceIndex))) {
            // If we are at a boundary or currently in a sentence, go to the next sentence.
            sentenceIndex = sentenceIterator.following(sentenceIndex);
            while (sentenceIndex != BreakIterator.DONE
                    && !isSentenceBoundary(sentenceIndex)) {
                // Advance to the next sentence boundary.
                sentenceIndex = sentenceIterator.following(sentenceIndex);
            }
        }

        if (sentenceIndex == BreakIterator.DONE
                || sentenceIndex >= currentText.length()) {
            // we are the end of the text
            if (isEditingFocused()) {
                // inform user at edge
                notifyNavigationCompleted(false, true);
            } else {
                // navigate forward to control
                navigateForward();
            }
            return;
        }
        // get the next sentence boundary
        cursorIndex = sentenceIndex;

        // success! inform user
        notifyNavigationCompleted(true, true);
    }

    @WorkerThread
    public final void nextWord() {
        unit = NavigationUnit.Word;
        direction = NavigationDirection.Forward;

        if (currentControl == null) {
            notifyNavigationCompleted(false, true);
            return;
        }

        // DONE is -1, which is below the length, so a cursor before the text passes this check.
        if (textEmpty || cursorIndex >= currentText.length()) {
            if (isEditingFocused()) {
                // inform user at edge
                notifyNavigationCompleted(false, true);
            } else {
                // navigate forward to control
                navigateForward();
            }
            return;
        }

        int wordIndex = cursorIndex;

        // Speak first word if user is at the beginning of the text
        if (wordIndex == BreakIterator.DONE) {
            cursorIndex = wordIterator.first();
            notifyNavigationCompleted(true, true);
            return;
        }

        // DONE has already returned above, so this block always runs. The search starts strictly
        // after the cursor and stops at the next index isWordBoundary accepts; in "Hi, you" a
        // cursor at 0 moves to 4.
        if (isWordBoundary(wordIndex)
                || ((wordIndex != BreakIterator.DONE)
                    && !isWordBoundary(wordIndex))) {
            wordIndex = wordIterator.following(wordIndex);
            while (wordIndex != BreakIterator.DONE
                    && !isWordBoundary(wordIndex)) {
                // Advance to the next word boundary.
                wordIndex = wordIterator.following(wordIndex);
            }
        }

        // The end of the text is never a word start, so running out of boundaries means the cursor
        // is already on the last word.
        if (wordIndex == BreakIterator.DONE
                || wordIndex >= currentText.length()) {
            // we are the end of the text
            if (isEditingFocused()) {
                // inform user at edge
                notifyNavigationCompleted(false, true);
            } else {
                // navigate forward to control
                navigateForward();
            }
            return;
        }

        // get the next word boundary
        cursorIndex = wordIndex;

        // success! inform user
        notifyNavigationCompleted(true, true);
    }

    public final void notifyCurrentControlChanged() {
        // The scroll scope is the control itself when it is a scroll container, otherwise its
        // matching ancestor. navigateForward and navigateBackward bound their search and scrolling
        // by it.
        scrollScope = currentControl != null
                && ControlHelper.isScrollContainer(currentControl)
                ? currentControl
                : ControlTraversal.getParentMatching(currentControl, ControlHelper.scrollContainerFilter);
        // Text is collected before cursorIndex is set, so the iterators already hold the new
        // control's text.
        collectControlText();
        // An edited field keeps its caret position. Any other control starts at DONE, meaning
        // before the text, and adjustIndexOnNavigate then moves it to an edge.
        cursorIndex = isEditingFocused() ? currentControl.getTextSelectionStart() : BreakIterator.DONE;

        for (NavigationListener listener : listeners) {
            listener.onCurrentControlChanged(currentControl, true);
        }
    }

    public final void notifyNavigationCompleted(boolean success, boolean userInitiated) {
        announce = userInitiated;
        // Adjust the cursor index based on the unit used to navigate.
        switch(unit) {
            case Character:
                adjustIndexOnNavigate(success, characterIterator);
                break;
            case Word:
                adjustIndexOnNavigate(success, wordIterator);
                break;
            case Sentence:
                adjustIndexOnNavigate(success, sentenceIterator);
                break;
        }

        // Only a collapsed selection, a caret, is moved to cursorIndex; a selected range is left
        // as it is.
        if (success
                && isEditingFocused()
                && currentControl.getTextSelectionStart() == currentControl.getTextSelectionEnd()) {
            Bundle arguments = new Bundle();
            arguments.putInt(ACTION_ARGUMENT_SELECTION_START_INT, cursorIndex);
            arguments.putInt(ACTION_ARGUMENT_SELECTION_END_INT, cursorIndex);

            if (!currentControl.performAction(ACTION_SET_SELECTION, arguments)) {
                Log.e("LoganCursor", "Error moving text selection to " + cursorIndex + " in onNavigationCompleted.");
            }
        }

        for (NavigationListener listener : listeners) {
            listener.onNavigationCompleted(unit, direction, success);
        }

        // Unit and direction hold only from a navigation entry point until this reset. Code that
        // reads them, such as adjustIndexOnNavigate, moveWithinText and moveToNewWindow, has to
        // run before the completion is sent.
        unit = NavigationUnit.None;
        direction = NavigationDirection.None;
    }
}
