package amazon.fluid.widget;

/** Helpers for the 1-based int constants used in place of enums. */
public final class f_2 {

    /** The 0-based ordinal of a 1-based constant. */
    public static int b(int value) {
        return value - 1;
    }

    /** Whether two constants are the same. */
    public static boolean a(int value, int other) {
        return value == other;
    }

    /** The constants 1..count. */
    public static int[] c(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
