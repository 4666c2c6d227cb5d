/*
 * Maps integer gesture ids to readable names in one static SparseArray, filled when the class
 * loads. Ids 1–16 are single swipes and two-direction swipes, and 17–42 are taps and multi-finger
 * gestures. Ids 101–103 are single-finger taps. Four-digit ids are grouped by their first two
 * digits: 52xx, 53xx and 54xx hold two-, three- and four-finger gestures, and 51xx holds jogwheel
 * events. Several names appear under more than one id, so a name does not identify a single id.
 * get returns null for ids not listed.
 */
package app.dialogs;

import android.util.SparseArray;

public final class SwipeGestureNames {
    public static final SparseArray<String> gestureNames = new SparseArray<>();

    static {
        // Ids 1–4 are the four single-direction swipes.
        gestureNames.put(1, "SwipeUp");
        gestureNames.put(2, "SwipeDown");
        gestureNames.put(3, "SwipeLeft");
        gestureNames.put(4, "SwipeRight");

        // Ids 5–16 are two-segment swipes, named by the first direction and then the second.
        gestureNames.put(5, "SwipeLeftRight");
        gestureNames.put(6, "SwipeRightLeft");
        gestureNames.put(7, "SwipeUpDown");
        gestureNames.put(8, "SwipeDownUp");
        gestureNames.put(9, "SwipeLeftUp");
        gestureNames.put(10, "SwipeLeftDown");
        gestureNames.put(11, "SwipeRightUp");
        gestureNames.put(12, "SwipeRightDown");
        gestureNames.put(13, "SwipeUpLeft");
        gestureNames.put(14, "SwipeUpRight");
        gestureNames.put(15, "SwipeDownLeft");
        gestureNames.put(16, "SwipeDownRight");

        // Within 17–42 the ids do not follow name order: 19–21 are two-finger taps, 25–28 are
        // two-finger swipes, and the hold variants sit at 40–42. SparseArray keeps its keys
        // sorted, so the mixed insertion order does not matter.
        gestureNames.put(17, "DoubleTap");
        gestureNames.put(18, "DoubleTapAndHold");
        gestureNames.put(25, "TwoFingerSwipeUp");
        gestureNames.put(26, "TwoFingerSwipeDown");
        gestureNames.put(27, "TwoFingerSwipeLeft");
        gestureNames.put(19, "TwoFingerSingleTap");
        gestureNames.put(20, "TwoFingerDoubleTap");
        gestureNames.put(21, "TwoFingerTripleTap");
        gestureNames.put(40, "TwoFingerDoubleTapAndHold");
        gestureNames.put(28, "TwoFingerSwipeRight");
        gestureNames.put(29, "ThreeFingerSwipeUp");
        gestureNames.put(30, "ThreeFingerSwipeDown");
        gestureNames.put(31, "ThreeFingerSwipeLeft");
        gestureNames.put(32, "ThreeFingerSwipeRight");
        gestureNames.put(22, "ThreeFingerSingleTap");
        gestureNames.put(23, "ThreeFingerDoubleTap");
        gestureNames.put(41, "ThreeFingerDoubleTapAndHold");
        gestureNames.put(24, "ThreeFingerTripleTap");
        gestureNames.put(33, "FourFingerSwipeUp");
        gestureNames.put(34, "FourFingerSwipeDown");
        gestureNames.put(35, "FourFingerSwipeLeft");
        gestureNames.put(36, "FourFingerSwipeRight");
        gestureNames.put(37, "FourFingerSingleTap");
        gestureNames.put(38, "FourFingerDoubleTap");
        gestureNames.put(39, "FourFingerTripleTap");
        gestureNames.put(42, "FourFingerDoubleTapAndHold");

        // Ids 102 and 103 repeat the names used for 17 and 18, and 101 adds SingleTap.
        gestureNames.put(101, "SingleTap");
        gestureNames.put(102, "DoubleTap");
        gestureNames.put(103, "DoubleTapAndHold");

        // In the 52xx and 53xx blocks, the last two digits follow one pattern: 01 single tap, 02
        // double tap, 03 double tap and hold, 04–07 swipes up, down, left and right, and 08 triple
        // tap.
        gestureNames.put(5204, "TwoFingerSwipeUp");
        gestureNames.put(5205, "TwoFingerSwipeDown");
        gestureNames.put(5206, "TwoFingerSwipeLeft");
        gestureNames.put(5207, "TwoFingerSwipeRight");
        gestureNames.put(5201, "TwoFingerSingleTap");
        gestureNames.put(5202, "TwoFingerDoubleTap");
        gestureNames.put(5203, "TwoFingerDoubleTapAndHold");
        gestureNames.put(5208, "TwoFingerTripleTap");

        gestureNames.put(5304, "ThreeFingerSwipeUp");
        gestureNames.put(5305, "ThreeFingerSwipeDown");
        gestureNames.put(5306, "ThreeFingerSwipeLeft");
        gestureNames.put(5307, "ThreeFingerSwipeRight");
        gestureNames.put(5301, "ThreeFingerSingleTap");
        gestureNames.put(5302, "ThreeFingerDoubleTap");
        gestureNames.put(5303, "ThreeFingerDoubleTapAndHold");
        gestureNames.put(5308, "ThreeFingerTripleTap");

        gestureNames.put(5404, "FourFingerSwipeUp");
        gestureNames.put(5405, "FourFingerSwipeDown");
        gestureNames.put(5406, "FourFingerSwipeLeft");
        gestureNames.put(5407, "FourFingerSwipeRight");
        gestureNames.put(5401, "FourFingerSingleTap");
        // The four-finger block has no 08 entry; instead it adds 09 and 10 for single taps on the
        // upper or lower half.
        gestureNames.put(5409, "FourFingerSingleTapUpperHalf");
        gestureNames.put(5410, "FourFingerSingleTapLowerHalf");
        gestureNames.put(5402, "FourFingerDoubleTap");
        gestureNames.put(5403, "FourFingerDoubleTapAndHold");

        // Ids 5101 to 5104 name the start, increment, decrement and end of jogwheel input.
        gestureNames.put(5101, "JogwheelStart");
        gestureNames.put(5102, "JogwheelIncrement");
        gestureNames.put(5103, "JogwheelDecrement");
        gestureNames.put(5104, "JogwheelEnd");
    }
}
