package com.amazon.logan.braille;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.R;

import app.braille.translator.BrailleTranslationResult;
import app.braille.translator.IBrailleTranslator;

/**
 * A braille keyboard input controller that attaches to a BrailleManager to insert, remove and move
 * about text using the active BrailleSurface.
 */
public final class BrailleInput implements BrailleObject.Callback {
  /**
   * Implement this class to get certain events from BrailleInput.
   */
  public interface Listener {
    /**
     * Text is changed.
     *
     * @param brailleInput The braille input that invoked the callback.
     */
    void onTextChanged(BrailleInput brailleInput);

    /**
     * Indicates to client code that the text cannot be expressed by the active braille table.
     */
    void indicateComputerBrailleRequired();
  }

  /**
   * brailleText holds the Unicode braille cells being edited, and sourceText holds the print text
   * they stand for. Selection offsets index brailleText, and -1 means no cursor.
   */
  public BrailleTranslationResult lastTranslation;
  public final BrailleObject displayObject;
  public final StringBuilder sourceText = new StringBuilder();
  public final StringBuilder brailleText = new StringBuilder();
  public final StringBuilder pendingText = new StringBuilder();

  /**
   * Both refer to the same manager, set in the constructor.
   */
  public final BrailleManager listener;
  public final BrailleManager manager;

  public boolean textChanged;
  public int selectionStart = -1;
  public int selectionEnd = -1;
  public final BrailleBuffer surface;
  public final BrailleBuffer.BufferUpdate session;
  public boolean computerMode;

  /**
   * The no-argument Handler binds to the looper of the creating thread, so refreshes and listener
   * calls run on that thread.
   */
  public final Handler handler = new Handler() {
    @Override  // android.os.Handler
    public final void handleMessage(@NonNull Message msg) {
      switch (msg.what) {
        case Messages.MSG_UPDATE_TEXT:
          manager.refresh();
          break;
        case Messages.MSG_NOTIFY_LISTENER:
          if (listener != null) {
            listener.onTextChanged((BrailleInput) msg.obj);
          }
          break;
      }
    }
  };

  private interface Messages {
    /** Updates the display in the UI thread. */
    int MSG_UPDATE_TEXT = 0;

    /** Event for notifying listeners of a text change. */
    int MSG_NOTIFY_LISTENER = 1;
  }

  /**
   * Allocate an input method controller for accepting braille input characters as Unicode,
   * handling selection model, and processing braille cursor routing keys if present.
   *
   * @param brailleManager The manager to attach to; it also receives the listener events.
   */
  public BrailleInput(@NonNull BrailleManager brailleManager) {
    // sourceObject is added to the surface but gets no text or dots here. Only displayObject
    // reports routing keys to this class.
    BrailleObject sourceObject = new BrailleObject();
    displayObject = new BrailleObject();
    manager = brailleManager;
    surface = brailleManager.createSurface();
    session = surface.new BufferUpdate();
    surface.updates.add(session);
    displayObject.setCallback(this);
    surface.addObject(sourceObject);
    surface.addObject(displayObject);
    listener = brailleManager;
  }

  // Delete selection
  public final synchronized boolean deleteSelection() {
    // Acts only on a non-empty selection. The cursor ends at the old start.
    if (selectionStart != selectionEnd && selectionStart != -1) {
      brailleText.replace(selectionStart, selectionEnd, "");
      selectionEnd = selectionStart;
      textChanged = true;
      updateDisplay();
      if (listener != null) {
        // The pending message is removed before a new one is posted with a 250 ms delay, so a
        // burst of edits yields one listener call.
        handler.removeMessages(Messages.MSG_NOTIFY_LISTENER);
        handler.sendMessageDelayed(
            handler.obtainMessage(Messages.MSG_NOTIFY_LISTENER, BrailleInput.this), 250);
      }
      notifySurface();
      return true;
    }
    return false;
  }

  // Collapse selection to cursor at the end
  public final synchronized void collapseSelectionToEnd() {
    int len = brailleText.length();
    if (selectionStart != len || selectionEnd != len) {
      selectionStart = len;
      selectionEnd = len;
      notifySurface();
    }
  }

  // Get the braille table in use.
  public final String getTableName() {
    // Computer mode uses a fixed table from resources instead of the manager's.
    if (computerMode) {
      return manager.context.getString(R.string.computer_braille_table);
    }
    String table;
    synchronized (manager) {
      table = manager.brailleTable;
    }
    return table;
  }

  /**
   * Updates the pending text that is shown as input to the translator.
   */
  public final void updateDisplay() {
    if (displayObject != null) {
      StringBuilder pendingDots = new StringBuilder();
      // pendingText is shown only while nothing has been typed. Otherwise an empty cell follows
      // the text so the cursor has a cell past the end: 3 typed cells give 4 cells of dots.
      if (brailleText.length() == 0 && pendingText.length() != 0) {
        pendingDots.append(pendingText);
      } else {
        pendingDots.append(brailleText);
        pendingDots.appendCodePoint(DotDefs.UNICODE_EMPTY_CELL);
      }
      String dots = pendingDots.toString();
      displayObject.setDots(dots);

      // Replacing any queued refresh turns a burst of updates into one.
      handler.removeMessages(Messages.MSG_UPDATE_TEXT);
      handler.sendEmptyMessage(Messages.MSG_UPDATE_TEXT);
    }
  }

  // Pushes the current selection to the surface and schedules a display refresh.
  public final void notifySurface() {
    if (session != null && selectionStart != -1 && selectionEnd != -1) {
      // The end is one past selectionEnd, so a bare cursor still covers a cell. A cursor at 3 in 3
      // cells covers the trailing empty cell.
      session.begin(displayObject, selectionStart, displayObject, selectionEnd + 1);
      session.commit();
      manager.refresh(false);
      surface.moveCursorTo(displayObject, selectionStart);
      handler.removeMessages(Messages.MSG_UPDATE_TEXT);
      handler.sendEmptyMessage(Messages.MSG_UPDATE_TEXT);
    }
  }

  /**
   * Clears and refills sourceText and brailleText, so after a failure past that point both are
   * left empty or partial. lastTranslation becomes the back-translation of the new braille, which
   * updateText compares with the source.
   */
  @Nullable public final BrailleTranslationResult translate(CharSequence text) {
    String table = getTableName();
    if (table == null) {
      return null;
    }

    IBrailleTranslator translator = manager.getBrailleTranslator();
    if (translator == null) {
      return null;
    }

    sourceText.setLength(0);
    brailleText.setLength(0);
    sourceText.append(text);

    BrailleTranslationResult translation;
    try {
      translation = translator.translate(table, sourceText.toString(), 0);
      if (translation == null) {
        return null;
      }

      String textFromDots = translator.charToDots(table, translation.outputText);
      if (textFromDots != null) {
        brailleText.append(textFromDots);
      }
    } catch (RemoteException e) {
      return null;
    }

    String brailleTextBeforeComposition = brailleText.toString();

    try {
      if (!TextUtils.isEmpty(brailleTextBeforeComposition)) {
        String textFromDots = translator.dotsToChar(table, brailleTextBeforeComposition);
        if (textFromDots == null) {
          return null;
        }

        lastTranslation =
            translator.backtranslate(table, textFromDots, /* backtranslationMode= */ 128);
      }
    } catch (RemoteException e) {
      return null;
    }

    return translation;
  }

  // Select all
  public final synchronized void selectAll() {
    int textLen = brailleText.length();
    int sourceLen = brailleText.length();

    if (sourceLen < 0 || textLen < 0 || textLen > sourceLen || textLen < 0) {
      return;
    }

    selectionStart = 0;
    selectionEnd = textLen;
    notifySurface();
  }

  /**
   * Gets the source text being managed by this input controller.
   *
   * @return Backtranslated braille content being managed by this input controller.
   */
  @Nullable
  public final synchronized CharSequence getText() {
    if (textChanged && !refreshBackTranslation()) {
      return null;
    }
    return sourceText;
  }

  /**
   * Sets the braille content managed by this controller, as well as a start and end position to use
   * as the {@link android.view.accessibility.AccessibilityNodeInfo#getTextSelectionStart()
   * selection start} and {@link android.view.accessibility.AccessibilityNodeInfo#getTextSelectionEnd()
   * selection end}.
   *
   * @param sourceText Braille content to be managed by this controller.
   * @param selectionStart Offset to be used as the cursor location and selection start in the text.
   * This may be set to -1 is the caller wants to disable cursor support in this interaction.
   * @param selectionEnd Offset to be used for selection end in the text. As with the start offset,
   * this will be ignored if the offset was set to -1.
   */
  public final synchronized void updateText(
      @Nullable CharSequence sourceText, int selectionStart, int selectionEnd) {
    if (sourceText == null) {
      return;
    }

    if (manager == null) {
      return;
    }

    // Cleared first so the first pass uses the manager's table.
    computerMode = false;

    BrailleTranslationResult translation = translate(sourceText);
    if (translation == null) {
      return;
    }

    // If the back-translation does not reproduce the source, the active table cannot express it.
    // The code then switches to the computer table, tells the listener and translates again. An
    // empty source skips this check.
    if (sourceText.length() > 0 && lastTranslation != null
        && !sourceText.toString().equals(lastTranslation.outputText.toString())) {
      computerMode = true;
      if (listener != null) {
        listener.indicateComputerBrailleRequired();
      }
      // Translate in computer braille mode.
      translation = translate(sourceText);
      if (translation == null) {
        return;
      }
    } else {
      computerMode = false;
    }

    // Both -1 turns cursor support off.
    if (selectionStart == -1 && selectionEnd == -1) {
      this.selectionStart = this.selectionEnd = -1;
    } else {
      int sourceLength = this.sourceText.length();
      int brailleLength = brailleText.length();

      // The selection is given in source offsets. An offset equal to the source length maps to the
      // end of the braille. Others go through outputPositions: if each character became two cells,
      // source offset 2 would give braille offset 4.
      if (selectionEnd < selectionStart || selectionStart > sourceLength
          || selectionEnd > sourceLength) {
        return;
      }

      if (selectionStart == sourceLength) {
        this.selectionStart = brailleLength;
      } else if (selectionStart < 0) {
        return;
      } else {
        this.selectionStart = translation.outputPositions[selectionStart];
      }

      if (selectionEnd == sourceLength) {
        this.selectionEnd = brailleLength;
      } else if (selectionEnd < 0) {
        return;
      } else {
        this.selectionEnd = translation.outputPositions[selectionEnd];
      }
    }

    // sourceText and brailleText now agree, so no back-translation is pending.
    textChanged = false;
    updateDisplay();
    notifySurface();
  }

  // Refreshes the local back translated source text if textChanged is true. This may return false
  // if the source text cannot be obtained.
  public final boolean refreshBackTranslation() {
    // Runs only when textChanged is set. Empty braille clears the source without needing a
    // translator.
    String textFromDotPatterns = brailleText.toString();
    if (manager == null || !textChanged) {
      return false;
    }

    String table = getTableName();
    if (table == null) {
      return false;
    }

    IBrailleTranslator translator = manager.getBrailleTranslator();
    try {
      if (TextUtils.isEmpty(textFromDotPatterns)) {
        sourceText.setLength(0);
        textChanged = false;
        return true;
      }

      if (translator == null) {
        return false;
      }

      String textFromDots = translator.dotsToChar(table, textFromDotPatterns);
      if (textFromDots == null) {
        return false;
      }

      lastTranslation =
          translator.backtranslate(table, textFromDots, /* backtranslationMode= */ 128);
      if (lastTranslation == null) {
        return false;
      }

      sourceText.setLength(0);
      sourceText.append(lastTranslation.outputText);
      textChanged = false;
      return true;
    } catch (RemoteException e) {
      return false;
    }
  }

  /**
   * Inserts the character into the controlled text at the given position, updating the display to
   * reflect the addition and notifying listeners of this change. If there is no cursor, the whole
   * text is replaced.
   *
   * @param codePoint the dot pattern bits of the character; they are combined with the Unicode
   * braille block base, so a character already in that block remains unaltered.
   */
  public final synchronized void insertCharacter(int codePoint) {
    int len = brailleText.length();
    // With no cursor the whole text is selected, so the typed cell replaces everything.
    if (selectionStart == -1 && selectionEnd == -1) {
      selectionStart = 0;
      selectionEnd = len;
    }
    // ORing in 0x2800 moves dot bits into the Unicode braille block, so 0x13 becomes U+2813. A
    // code point already there is unchanged.
    codePoint |= DotDefs.UNICODE_EMPTY_CELL;

    // A selection is deleted first. deleteSelection updates the display and notifies on its own.
    if (selectionStart != selectionEnd && !deleteSelection()) {
      return;
    }

    // If the selection position is at the end of the string, just append the new character.
    if (selectionStart == len && selectionEnd == len) {
      brailleText.appendCodePoint(codePoint);
    } else {
      brailleText.insert(selectionStart, Character.toChars(codePoint));
    }
    // Unicode braille cells are single UTF-16 chars, so the cursor moves by one.
    selectionStart++;
    selectionEnd = selectionStart;
    textChanged = true;
    updateDisplay();
    if (listener != null) {
      handler.removeMessages(Messages.MSG_NOTIFY_LISTENER);
      handler.sendMessageDelayed(
          handler.obtainMessage(Messages.MSG_NOTIFY_LISTENER, BrailleInput.this), 250);
    }
    notifySurface();
  }

  /**
   * Notification that a long press of braille routing key has been activated and identified.
   * Long presses are not handled.
   *
   * @param brailleOffset The text position of the routed cursor position.
   * @return always <code>false</code>, so that default processing is performed.
   */
  @Override
  public final synchronized boolean onBrailleCursorButtonLongPressed(BrailleObject obj,
                                                                     int brailleOffset) {
    return false;
  }

  /**
   * Notification that a braille routing key was pressed.
   *
   * @param obj The braille object affected by the press.
   * @param brailleOffset The text position of the routed cursor position.
   * @return <code>true</code> to indicate that the callback consumed the event, <code>false</code>
   * to indicate that default processing should be performed. When consumed, the selection is
   * collapsed to the routed location.
   */
  @Override
  public final synchronized boolean onBrailleCursorButtonPressed(
      BrailleObject obj, int brailleOffset) {
    if (obj != displayObject) {
      return false;
    }

    // Offsets in displayObject's dots equal brailleText offsets. The length itself lands on the
    // trailing empty cell, which puts the cursor after the text.
    if (brailleOffset > brailleText.length() || brailleOffset < 0) {
      return false;
    }
    selectionStart = selectionEnd = brailleOffset;
    notifySurface();
    return true;
  }
}
