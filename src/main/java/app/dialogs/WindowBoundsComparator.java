package app.dialogs;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.Nullable;

import java.util.Comparator;

/**
 * Raw Comparator, so both arguments are cast to AccessibilityWindowInfo. Any other element type
 * throws ClassCastException.
 */
public final class WindowBoundsComparator implements Comparator {
    /**
     * Orders AccessibilityWindowInfo by the top edge of their screen bounds, then by the left edge.
     *
     * @param o1 the left hand side window info
     * @param o2 the right hand side window info
     * @return an integer indicating precedence: -1 indicates lhs before rhs, 1 vice versa, 0 if both start at the same point
     */
    @Override
    public final int compare(@Nullable Object o1, @Nullable Object o2) {
        final AccessibilityWindowInfo lhs = (AccessibilityWindowInfo)o1;
        final AccessibilityWindowInfo rhs = (AccessibilityWindowInfo)o2;
        // A null window keeps an empty rect at 0,0, so it sorts with windows whose top-left corner
        // is the screen origin.
        final Rect l = new Rect();
        final Rect r = new Rect();

        if (lhs != null) {
            lhs.getBoundsInScreen(l);
        }
        if (rhs != null) {
            rhs.getBoundsInScreen(r);
        }
        int result;

        // The result is always -1, 0 or 1. Left edges only break ties between equal tops; tops 10
        // and 10 with lefts 5 and 0 give 1.
        if (l.top >= r.top) {
            result = 1;
            if (l.top <= r.top) {
                if (l.left >= r.left) {
                    result = 1;
                    if (l.left <= r.left) {
                        result = 0;
                    }

                } else {
                    result = -1;
                }
            }
        } else {
            result = -1;
        }

        return result;

    }
}
