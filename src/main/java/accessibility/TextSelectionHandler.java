package accessibility;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.speech.SpeechManager;

import app.accessibility3.LoganCore;
import app.accessibility2.BaseScriptingListener;
import app.accessibility2.NavigationEventHandler;

import java.text.BreakIterator;
import java.util.ArrayList;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.NavigationCursor;
import accessibility.controls.NavigationCursor.NavigationDirection;
import accessibility.controls.NavigationCursor.NavigationUnit;

/**
 * Lets the user select an arbitrary range of text and copy it to the clipboard, and paste the
 * clipboard into an editable control.
 * <p/>
 * A selection stays active while navigating by
 * {@link NavigationCursor.NavigationUnit#Character},
 * {@link NavigationCursor.NavigationUnit#Word},
 * {@link NavigationCursor.NavigationUnit#Sentence} or
 * {@link NavigationCursor.NavigationUnit#Control}; any other navigation cancels it.
 */
public final class TextSelectionHandler extends BaseScriptingListener {
  /**
   * A character instance: following() moves to the next character boundary, which keeps surrogate
   * pairs and combining sequences whole.
   */
  @NonNull
  public final BreakIterator breakIterator = BreakIterator.getCharacterInstance();
  @NonNull
  public final NavigationCursor cursor;
  public final SpeechManager speechManager;
  @Nullable
  public final LoganAccessibilityService service;

  // Whether a text selection is in progress.
  public boolean selecting = false;

  // Set when a node gains focus; the next navigation adds the current text to the selection history.
  public boolean awaitingSelection = false;

  @NonNull
  public final ClipboardManager clipboard;
  // We need to cache the selection direction and unit type in order to read the
  // entire selection when the stop text selector is activated.

  @Nullable
  public NavigationUnit granularity;
  @NonNull
  public final SelectionSnapshot startSnapshot = new SelectionSnapshot();
  @NonNull
  public final SelectionSnapshot endSnapshot = new SelectionSnapshot();
  @NonNull
  public final SelectionHistory selectionHistory = new SelectionHistory();
  @Nullable
  public AccessibilityControl focusedNode;

  public TextSelectionHandler(@NonNull final NavigationEventHandler navigationEventHandler) {
    super(navigationEventHandler);

    final LoganCore logan = navigationEventHandler.environment;

    this.service = logan.service;
    this.cursor = logan.cursor;
    this.speechManager = logan.speechManager;

    final Object clipboard = service.getSystemService(Context.CLIPBOARD_SERVICE);

    this.clipboard = (ClipboardManager)clipboard;

    // Starts with the cursor's current control until onNodeFocused reports another.
    focusedNode = cursor.currentControl;
  }

  @Override
  public boolean isActiveInPackage(@Nullable final CharSequence packageName) {
    // Text selection applies to every package.
    return true;
  }

  /**
   * Records the navigation unit and, while a selection is in progress, extends or shrinks the
   * selection history or cancels the selection.
   *
   * @param unit      the navigation unit
   * @param direction  the navigation direction
   * @return always false
   */
  @Override
  public boolean onNavigationCompleted(@NonNull final NavigationUnit unit, @NonNull final NavigationDirection direction) {
    // Stored on every navigation, including one that cancels. It is copied into a snapshot when a
    // selection starts or stops.
    granularity = unit;

    // Allow the user to cancel the selection.
    if (selecting && direction == NavigationDirection.None) {
      // Cancel the selection.
      selecting = false;
      selectionHistory.items.clear();
      Context context = service;
      speechManager.speak(false, context.getString(R.string.text_selection_cancel));
      return false;
    }

    if (selecting && unit != NavigationUnit.Character && unit != NavigationUnit.Word && unit != NavigationUnit.Sentence && unit != NavigationUnit.Control) {
      // Cancel the selection.
      selecting = false;
      selectionHistory.items.clear();
      Context context = service;
      speechManager.speak(false, context.getString(R.string.text_selection_cancel));
      return false;
    }

    // The history changes at most once per focus change: onNodeFocused sets awaitingSelection and
    // this block clears it.
    if (awaitingSelection && selecting) {
      final String currentText = cursor.currentText;
      // With one item, the first move fixes which end of the history grows. A shrink back to one
      // item lets the next move choose again. Removals happen only with two or more items, so the
      // history keeps at least one entry.
      if (selectionHistory.items.size() == 1) {
        if (direction == NavigationDirection.Forward) {
          // Append to the end of the history
          selectionHistory.items.add(currentText);
          selectionHistory.direction = NavigationDirection.Forward;
        } else {
          // Append to the beginning the history
          selectionHistory.items.add(0, currentText);
          selectionHistory.direction = NavigationDirection.Backward;
        }
      } else if (selectionHistory.direction == NavigationDirection.Backward) {
        if (direction == NavigationDirection.Forward) {
          // Shrink the selection from the start
          selectionHistory.items.remove(0);
        } else // NavigationDirection.Backward
        {
          // Move the start selection backwards
          selectionHistory.items.add(0, currentText);
        }
      } else // NavigationDirection.Forward == selectionHistory.direction
      {
        if (direction == NavigationDirection.Forward) {
          // Move the end selection forwards
          selectionHistory.items.add(currentText);
        } else // NavigationDirection.Backward
        {
          // Shrink the selection from the end
          selectionHistory.items.remove(selectionHistory.items.size() - 1);
        }
      }
      awaitingSelection = false;
    }

    return false;
  }

  @Override
  public boolean onGesture(final int gestureId) {
    final ClipboardManager clipboard = this.clipboard;
    final NavigationCursor cursor = this.cursor;
    final Context context = this.service;
    final SpeechManager speech = this.speechManager;

    // Each action has two gesture ids that behave the same. Any other id is not consumed.
    switch (gestureId) {
      case 42:
      case 5403: {
        boolean couldPaste = true;
        int messageId = R.string.text_selection_paste_success;
        final AccessibilityControl node = cursor.currentControl;
        // Pasting needs a focusable, editable current control. The result is always spoken, and
        // the gesture is consumed.
        if (node == null || !node.isFocusable() || !node.isEditable()) {
          couldPaste = false;
          messageId = R.string.text_selection_paste_not_editable;
        } else {
          final ClipData clip = clipboard.getPrimaryClip();
          // Up to Android 9, a missing or empty clip is reported before trying. From Android 10,
          // clipboard reads by a background app can return null, so the paste is attempted anyway.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
              && (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null)) {
            couldPaste = false;
            messageId = R.string.text_selection_paste_no_clipboard;
          }

          if (couldPaste) {
            // Paste over the current selection.
            int start = node.getTextSelectionStart();
            int end = node.getTextSelectionEnd();

            if (start == -1 || end == -1) {
              // There is no current selection to replace, set the cursor to the beginning of the edit text.
              final Bundle arguments = new Bundle();
              arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, 0);
              arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, 0);
              node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, arguments);
            }

            if (node.performAction(AccessibilityNodeInfo.ACTION_PASTE)) {
              messageId = R.string.text_selection_paste_success;
            } else {
              messageId = R.string.text_selection_paste_failure;
            }
          }
        }

        speech.speak(false, context.getString(messageId));

        return true;
      }
      case 41:
      case 5303: {
        // Each press toggles the selection. The first press records the start snapshot; the second
        // records the end snapshot and copies the result.
        selecting = !selecting;

        final SelectionSnapshot start = startSnapshot;
        final SelectionSnapshot end = endSnapshot;
        final SelectionHistory history = selectionHistory;
        final BreakIterator iterator = breakIterator;

        if (selecting) {
          start.node = cursor.currentControl;
          start.offset = cursor.cursorIndex;
          start.granularity = granularity;
          start.text = cursor.currentText;
          // The lengths of the current word and sentence extend the end of the selection.
          start.currentWord = cursor.getCurrentWord();
          start.currentSentence = cursor.getCurrentSentence();

          awaitingSelection = false;
          speech.speak(false, context.getString(R.string.text_selection_start));
          // The start snapshot serves as both ends here. The spoken text runs from the start
          // offset to the end of its unit, and the node's selection is set to that range.
          final String selection = extractSelectedText(start, start, iterator);
          speech.speak(true, selection);

          final String selectionText = start.text;
          history.items.clear();
          // The history always begins with exactly one item: the start text, or "" when that text
          // is null.
          if (selectionText == null) {
            history.items.add("");
          } else {
            history.items.add(selectionText);
          }
        } else {
          end.node = cursor.currentControl;
          end.offset = cursor.cursorIndex;
          end.granularity = granularity;
          end.text = cursor.currentText;
          end.currentWord = cursor.getCurrentWord();
          end.currentSentence = cursor.getCurrentSentence();

          speech.speak(false, context.getString(R.string.text_selection_stop));

          String selectedText = null;
          // Nodes are compared by identity. With fewer than two history items the direction is
          // None, so the else branch runs and passes end as the start snapshot.
          if (start.node != end.node) {
            NavigationDirection direction = history.items.size() < 2 ? NavigationDirection.None : history.direction;
            if (direction == NavigationDirection.Forward) {
              selectedText = buildSelectedText(start, end, iterator, history);
            } else // NavigationDirection.Backward
            {
              selectedText = buildSelectedText(end, start, iterator, history);
            }
          } else // Selection is within a single node
          {
            // Equal offsets take the else branch, which takes the text from the end snapshot and
            // the unit from the start snapshot.
            if (start.getClampedOffset() < end.getClampedOffset()) {
              selectedText = extractSelectedText(start, end, iterator);
            } else // The end offset is earlier in the text than the start offset 
            {
              selectedText = extractSelectedText(end, start, iterator);
            }
          }

          if (selectedText != null) {
            // The clip is labelled with the app name. Nothing is copied when buildSelectedText
            // returns null.
            ClipData clip = ClipData.newPlainText(context.getString(R.string.logan_name), selectedText);
            clipboard.setPrimaryClip(clip);
            speech.speak(false, context.getString(R.string.text_selection_selected));
            speech.speak(true, selectedText);
          }
        }

        return true;
      }
      default: {
        return false;
      }
    }
  }

  /**
   * Find the selection start and the selection end in the node, select that range in the node
   * and return its text.
   *
   * @param start    start position
   * @param end      end of the position
   * @param iterator break iterator used to find the end of the selection
   * @return the selected text.
   */
  @NonNull
  @VisibleForTesting
  public static String extractSelectedText(@NonNull final TextSelectionHandler.SelectionSnapshot start, @NonNull final TextSelectionHandler.SelectionSnapshot end, @NonNull final BreakIterator iterator) {
    String text = start.text;
    if (text == null) {
      text = "";
    }

    int startIndex = start.getClampedOffset();
    int endIndex = end.getClampedOffset();
    if (startIndex == -1) {
      startIndex = 0;
    }
    if (endIndex == -1) {
      endIndex = 0;
    }

    // The end of the selection depends on the navigation unit of the end snapshot.
    final NavigationUnit granularity = end.granularity == null ? NavigationUnit.None : end.granularity;
    // The switch is on the ordinal, so reordering the NavigationUnit constants changes which case
    // runs. Ordinal 2 moves to the next character break, 3 adds the length of currentWord, and 4
    // adds the length of currentSentence. Any other unit, None included, selects to the end of the
    // text.
    switch (granularity.ordinal()) {
      case 2: {
        iterator.setText(text);
        endIndex = iterator.following(endIndex);
        if (endIndex == BreakIterator.DONE) {
          endIndex = text.length();
        }
        break;
      }
      case 3: {
        String preText = end.currentWord;
        if (preText == null) {
          preText = "";
        }
        // Example: text "hello world", offset 6 and current word "world" give 6 + 5 = 11, which
        // selects "world".
        endIndex += preText.length();
        break;
      }
      case 4: {
        String preText = end.currentSentence;
        if (preText == null) {
          preText = "";
        }
        endIndex += preText.length();
        break;
      }
      default: {
        endIndex = text.length();
        break;
      }
    }

    // The end is capped at the text length. For example, offset 8 plus a word length of 5 gives
    // 13, which is capped to 11 for "hello world".
    if (endIndex > text.length()) {
      endIndex = text.length();
    }

    // The node's selection is set only when the start snapshot has a node; the text is returned
    // either way.
    if (start.node != null) {
      Bundle args = new Bundle();
      args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, startIndex);
      args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, endIndex);
      start.node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args);
    }

    // Both indices apply to start.text, including the one taken from the end snapshot.
    return text.substring(startIndex, endIndex);
  }

  /**
   * Join the texts of the selection history, trimming the first and the last to the selection
   * bounds and separating them with a space where needed.
   *
   * @param start    start snapshot
   * @param end      end snapshot
   * @param iterator break iterator used to find the end of the selection
   * @param history  Selection history.
   * @return the built string.
   */
  @Nullable
  @VisibleForTesting
  public static String buildSelectedText(@NonNull final TextSelectionHandler.SelectionSnapshot start, @NonNull final TextSelectionHandler.SelectionSnapshot end, @NonNull final BreakIterator iterator, @NonNull final SelectionHistory history) {
    // Stays null only when the history is empty.
    String selectedText = null;

    int startIndex = start.getClampedOffset();
    int endIndex = end.getClampedOffset();
    if (startIndex == -1) {
      startIndex = 0;
    }
    if (endIndex == -1) {
      endIndex = 0;
    }

    // The first item keeps its text from startIndex on, and middle items are kept whole. The last
    // item is cut at endIndex after the same unit-based extension as in extractSelectedText. With
    // a single item, the end snapshot is not used.
    for (int i = 0; i < history.items.size(); i++) {
      String text = i >= 0 && i < history.items.size() ? history.items.get(i) : null;
      if (text == null) {
        text = "";
      }
      if (i == 0) {
        if (startIndex < 0) {
          startIndex = 0;
        }

        if (startIndex > text.length()) {
          startIndex = text.length();
        }

        // Example: a first item of "hello world" with start offset 6 contributes "world".
        selectedText = text.substring(startIndex, text.length());
      } else {
        if (i == history.items.size() - 1) {
          if (endIndex < 0) {
            endIndex = 0;
          }

          if (endIndex > text.length()) {
            endIndex = text.length();
          }

          final NavigationUnit granularity = end.granularity == null ? NavigationUnit.None : end.granularity;
          // The same ordinal rule as in extractSelectedText applies; reordering NavigationUnit
          // changes the result.
          switch (granularity.ordinal()) {
            case 2: {
              iterator.setText(text);
              endIndex = iterator.following(endIndex);
              if (endIndex == BreakIterator.DONE) {
                endIndex = text.length();
              }
              break;
            }
            case 3: {
              String preText = end.currentWord;
              if (preText == null) {
                preText = "";
              }
              endIndex += preText.length();
              break;
            }
            case 4: {
              String preText = end.currentSentence;
              if (preText == null) {
                preText = "";
              }
              endIndex += preText.length();
              break;
            }
            default: {
              endIndex = text.length();
              break;
            }
          }

          if (endIndex > text.length()) {
            endIndex = text.length();
          }

          text = text.substring(0, endIndex);
        }

        // A space is added only when both sides are non-empty and neither touching character is
        // whitespace. "foo" + "bar" gives "foo bar", and "foo " + "bar" also gives "foo bar".
        boolean separate = selectedText != null && text != null && !selectedText.isEmpty() && !text.isEmpty();

        if (separate) {
          char last = selectedText.charAt(selectedText.length() - 1);
          char first = text.charAt(0);
          separate = !Character.isWhitespace(last) && !Character.isWhitespace(first);
        }

        // selectedText is not null here, because the first iteration always sets it.
        selectedText += ((separate ? " " : "") + text);
      }
    }

    return selectedText;
  }

  /**
   * The position, unit and texts taken from the cursor when a selection starts or stops.
   */
  public static final class SelectionSnapshot {
    @Nullable
    public AccessibilityControl node;
    public int offset;
    @Nullable
    public NavigationUnit granularity;
    @Nullable
    public String text;
    @Nullable
    public String currentWord;
    @Nullable
    public String currentSentence;

    // Returns the offset limited to the text; an offset past the end maps to the last character.
    public int getClampedOffset() {
      String value = text == null ? "" : text;
      int len = value.length();
      // Examples: null or "" text gives 0, offset 5 on "abc" gives 2, and offset 3 on "abc" gives
      // 3.
      if (offset < 0 || len == 0) {
        return 0;
      }

      if (offset > len) {
        return len - 1;
      }

      return offset;
    }
  }

  /**
   * The texts of the nodes visited during a selection, in reading order; direction records which
   * end grows.
   */
  public static final class SelectionHistory {
    @NonNull
    public final ArrayList<String> items;
    @Nullable
    public NavigationDirection direction;

    public SelectionHistory() {
      items = new ArrayList<String>();
    }
  }

  @Override
  public boolean onNodeFocused(@Nullable AccessibilityControl focusedNode) {
    // Lets the next navigation step record the newly focused text once.
    awaitingSelection = true;
    this.focusedNode = focusedNode;
    return false;
  }
}
