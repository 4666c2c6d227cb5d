/*
 * Service-side implementation of IBrailleTranslator backed by a Louis instance. Each call prepends
 * tablePrefix to its text argument through withTablePrefix, hands the result and the table name to
 * Louis, and copies any TranslationResult into the parcelable BrailleTranslationResult.
 * Stub.onTransact reaches these methods, and the louis field, by casting itself to this class.
 */
package app.braille.translator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.braille.Louis;
import com.amazon.logan.braille.TranslationResult;

import java.util.HashMap;

public final class LouisTranslatorStub extends IBrailleTranslator.Stub {
  @NonNull public final Louis louis;
  @NonNull public final String tablePrefix;
  /**
   * Maps each input text to its prefixed form. Entries are never removed, so each distinct text
   * stays cached for the life of the stub.
   */
  public final HashMap cache = new HashMap<String, String>();

  public LouisTranslatorStub(@NonNull Louis louis, @NonNull String tablePrefix) {
    this.louis = louis;
    this.tablePrefix = tablePrefix;
  }

  @Override
  @Nullable
  public BrailleTranslationResult backtranslate(
          @NonNull String outputText,
          @NonNull String brailleTableFileName,
          int textCursorPosition) {
    final TranslationResult result =
            louis.backtranslate(
                    withTablePrefix(outputText), brailleTableFileName, textCursorPosition);
    // A null from Louis passes through as null, which the Stub writes as a 0 flag.
    if (result == null) {
      return null;
    }
    final BrailleTranslationResult brailleTranslationResult = new BrailleTranslationResult();
    // The arrays are assigned, not copied, so this result shares them with the TranslationResult.
    brailleTranslationResult.outputText = result.outputText;
    brailleTranslationResult.outputPositions = result.outputPositions;
    brailleTranslationResult.inputPositions = result.inputPositions;
    return brailleTranslationResult;
  }

  @Override
  @Nullable
  public BrailleTranslationResult translate(
          @NonNull String text,
          @NonNull String brailleTableFileName,
          int textCursorPosition) {
    // textCursorPosition receives whatever int the Stub read from the Parcel as the mode.
    final TranslationResult result =
            louis.translate(withTablePrefix(text), brailleTableFileName, textCursorPosition);
    if (result == null) {
      return null;
    }
    final BrailleTranslationResult brailleTranslationResult = new BrailleTranslationResult();
    brailleTranslationResult.outputText = result.outputText;
    brailleTranslationResult.outputPositions = result.outputPositions;
    brailleTranslationResult.inputPositions = result.inputPositions;
    return brailleTranslationResult;
  }

  @Override
  @Nullable
  public String charToDots(@NonNull String text, @NonNull String brailleTableFileName) {
    return louis.charToDots(withTablePrefix(text), brailleTableFileName);
  }

  @Override
  @Nullable
  public String dotsToChar(@NonNull String dots, @NonNull String brailleTableFileName) {
    return louis.dotsToChar(withTablePrefix(dots), brailleTableFileName);
  }

  /**
   * Synchronized because Binder calls can arrive on several threads at once, and HashMap is not
   * safe for concurrent use. Example: with tablePrefix "p", the text "ab" yields "pab", and a
   * later call with "ab" returns the cached string.
   */
  @NonNull
  public synchronized String withTablePrefix(@NonNull String text) {
    String found = (String) this.cache.get(text);
    if (found == null) {
      found = this.tablePrefix + text;
      this.cache.put(text, found);
    }
    return found;
  }
}
