package com.amazon.logan.braille;

import androidx.annotation.NonNull;

/**
 * Common definitions for using Unicode Braille bit positions with letters.
 */
public class DotDefs {
  /** Unicode Braille empty cell. */
  public static final int UNICODE_EMPTY_CELL = 0x2800;
  /** Unicode Braille cell with all dots present. */
  public static final int UNICODE_FULL_CELL = 0x28ff;

  /**
   * <pre>
   * Positional flags for a braille cell.
   * Unicode Braille Display patterns offset by 0x2800.
   *
   *   1  4
   *   2  5
   *   3  6
   *   7  8
   * </pre>
   */
  public static final int DOT1 = 0x01;
  /**
   * Dot n is bit n-1, the same layout as the low byte of a Unicode braille code point. SPACE lies
   * above those eight bits.
   */
  public static final int DOT2 = 0x02;
  public static final int DOT3 = 0x04;
  public static final int DOT4 = 0x08;
  public static final int DOT5 = 0x10;
  public static final int DOT6 = 0x20;
  public static final int DOT7 = 0x40;
  public static final int DOT8 = 0x80;
  public static final int SPACE = 0x100;

  /**
   * Helper to make building braille patterns easier by giving a non-byte based
   * indication of which dots should be present.
   *
   * Example:
   * <pre>
   * Braille B (dots 1, 2 and 5) might be referenced as follows:
   *   BRAILLE_B = dots(1,2,5)
   * </pre>
   *
   * @param bits positions of the dots to be present
   * @return int with DOT_ flags enabled
   */
  public static int dots(@NonNull int... bits) {
    // Position n sets bit n-1, so dots(1,2,5) = 0x01 | 0x02 | 0x10 = 0x13. Repeated positions
    // change nothing.
    int fullPattern = 0;
    for (int i = 0; i < bits.length; i++) {
      fullPattern |= 1 << (bits[i] - 1);
    }
    return fullPattern;
  }
}
