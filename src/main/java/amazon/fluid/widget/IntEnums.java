package amazon.fluid.widget;

/** Helpers for the 1-based int constants used in place of enums. */
public final class IntEnums {

    /** The 0-based ordinal of a 1-based constant. */
    public static int ordinal(int value) {
        return value - 1;
    }

    /** Whether two constants are the same. */
    public static boolean equal(int value, int other) {
        return value == other;
    }

    /** The constants 1..count. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
