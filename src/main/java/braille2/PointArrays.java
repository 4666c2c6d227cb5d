/*
 * Reorders the rows of point arrays in place for BrailleMotionDirector's calibration.
 */
package braille2;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Utility for sorting and reversing float[][] point arrays by axis.
 */
public final class PointArrays {
    /**
     * Reverses rows 0 through high inclusive, so high is the last index, not a length.
     */
    public static void reverse(@NonNull float[][] arr, int high) {
        int low = 0;
        while (low < high) {
            float[] tmp = arr[high];
            arr[high] = arr[low];
            arr[low] = tmp;
            low++;
            high--;
        }
    }

    /**
     * Sorts rows descending by one coordinate (0 for x, 1 for y); the rows are moved, not copied.
     */
    public static void sortByAxis(@NonNull final float[][] arr, final int axis) {
        Arrays.sort(arr, new Comparator<float[]>() {
            @Override
            public final int compare(float[] lhs, float[] rhs) {
                return Float.compare(rhs[axis], lhs[axis]);
            }
        });
    }
}
