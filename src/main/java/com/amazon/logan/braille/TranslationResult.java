/*
 * Holds translated text together with two offset maps between the input and the output.
 */
package com.amazon.logan.braille;

import androidx.annotation.NonNull;

/**
 * Translation result that stores the translated text and the transformed positions.
 */
public class TranslationResult {
  @NonNull public final String outputText;
  @NonNull public final int[] inputPositions;
  @NonNull public final int[] outputPositions;
  /**
   * The constructor takes outputPositions before inputPositions, the reverse of the field order,
   * so callers must pass the arrays in that order.
   */
  public TranslationResult(@NonNull String outputText,
                           @NonNull int[] outputPositions,
                           @NonNull int[] inputPositions) {
    this.outputText = outputText;
    this.inputPositions = inputPositions;
    this.outputPositions = outputPositions;
  }
}
