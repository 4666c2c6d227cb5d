/*
 * Maps raw touch points to logical braille dots and calibrates where those dots sit. advanceState
 * alternates between Ready and Maybe: the first call arms it, and the next compares the bounding
 * boxes of anchorPoints and targetPoints along an axis chosen by orientation and mirroring. Once
 * the shapes no longer overlap, it merges them into points and announces calibration. After that,
 * resolvePointer matches each touch recorded by addPoint to the nearest free or contested dot, and
 * assignPointer nudges that dot's column toward the touch and records it in pointerIndexMap and
 * pointMask. The callback is cast to BrailleScreenInputManager, whose renderer, sound player and
 * speech this class drives directly.
 */
package braille2;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility3.SoundAlertPlayer;
import app.dialogs.BuildUtils;
import com.amazon.logan.R;
import com.amazon.logan.speech.Utterance;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks touch points and matches them to the braille dot positions on the overlay.
 */
public final class BrailleMotionDirector {
    public static final boolean DEBUG = BuildUtils.isDevBuild;

    public interface DirectorCallback {
    }

    /**
     * Ready means the next advanceState call only arms calibration; Maybe means the next call
     * compares the two shapes and may rebuild points.
     */
    public enum DirectorState {
        Ready,
        Maybe,
    }

    @NonNull
    public DirectorState state;

    public float moveThreshold;
    public float hitRadius;
    public float[][] anchorPoints;  // Reference points for the previous shape.
    public float[][] targetPoints;  // Reference points for the target shape.

    public int pointCount; // 6 or 8.
    /**
     * Dot centres indexed by logical dot minus one; null until advanceState builds them, and
     * nearestPoint, movePoint and assignPointer read it without a null check, so calibration must
     * come first.
     */
    @Nullable
    public float[][] points;
    /**
     * Touch positions in the order addPoint recorded them; resolvePointer's rawIndex and the
     * values in pointerIndexMap index into this list.
     */
    public final ArrayList<float[]> rawPoints;
    public final ArrayList<List<MotionEvent>> queue;
    // Bit mask of the logical braille points that are currently in use.  For example, a point 1 touch
    // sets bit 0.
    public int pointMask;

    /**
     * Maps a 1-based logical dot to the rawPoints index of the touch currently holding it.
     */
    public final SparseIntArray pointerIndexMap;
    public final SparseIntArray pointerSlots;
    public final SparseIntArray slotMap;

    public int pendingIndex;
    /**
     * Each flag, once set, makes a completed calibration send one receiveDots(64); both are
     * cleared when calibration finishes.
     */
    public boolean pendingDots;
    public boolean pendingSpace;

    public boolean mirrored;
    @Nullable
    public GestureConfig config;

    /**
     * Cast to BrailleScreenInputManager wherever it is used, and set to null by closeInput.
     */
    @Nullable
    public DirectorCallback callback;
    public final int orientation;

    /**
     * touchPointSize is the manager's pixels per millimetre; with 10, moveThreshold becomes 120
     * and hitRadius 150, replacing the 12 and 15 first assigned. Each shape array holds
     * pointCount/2 = 3 rows, one per dot in a column.
     */
    public BrailleMotionDirector(@NonNull DirectorCallback callback, int touchPointSize, boolean mirrored,
                          int orientation) {
        this.pointCount = 6;
        this.hitRadius = 15.0f;
        this.moveThreshold = 12.0f;
        this.pointMask = 0;
        this.rawPoints = new ArrayList<float[]>();
        this.queue = new ArrayList<>();
        this.pointerIndexMap = new SparseIntArray();
        this.pointerSlots = new SparseIntArray();
        this.slotMap = new SparseIntArray();
        this.pendingDots = false;
        this.pendingSpace = false;
        this.pointCount = 6;
        this.anchorPoints = new float[pointCount/2][2];   // 6/2, or 8/2
        this.targetPoints = new float[pointCount/2][2];
        this.state = DirectorState.Ready;
        this.callback = callback;
        this.mirrored = mirrored;
        this.orientation = orientation;
        this.config = new GestureConfig(touchPointSize, orientation, mirrored);
        this.moveThreshold = touchPointSize * 12.0f;
        this.hitRadius = 15.0f * touchPointSize;
    }

    /**
     * Euclidean distance; from (0, 0) to (3, 4) it returns 5.
     */
    public static float distance(float fromX, float fromY, float toX, float toY) {
        double dx = Math.abs(toX - fromX);
        double dy = Math.abs(toY - fromY);
        return (float)Math.sqrt((dx * dx) + (dy * dy));
    }

    @NonNull
    public static float[][] pointsFromEvent(@NonNull MotionEvent event) {
        float[][] points = new float[event.getPointerCount()][2];
        int i = 0;
        int count = event.getPointerCount();
        while (i < count) {
            {
                points[i][0] = event.getX(i);
                points[i][1] = event.getY(i);
            }
            i++;
        }
        return points;
    }

    /**
     * Returns the 1-based dot nearest the given point, skipping dots whose logical index is in
     * list, or -1 if every dot is skipped. Because the comparison is <=, a tie goes to the higher
     * index.
     */
    public final int nearestPoint(float fromX, float fromY, @NonNull ArrayList list) {
        float bestDist = Float.POSITIVE_INFINITY;
        int bestIndex = -1;
        int i;
        int count = this.pointCount;
        for (i = 0; i < count; i = i + 1) {
            int logicalIndex = i + 1;
            if (!list.contains(logicalIndex)) {
                float pointX = this.points[i][0];
                float pointY = this.points[i][1];
                float dist = distance(fromX, fromY, pointX, pointY);
                if (dist <= bestDist) {
                    bestDist = dist;
                    bestIndex = logicalIndex;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Records only the pointer that caused the action, so rawPoints grows by exactly one entry per
     * call.
     */
    public final void addPoint(@NonNull MotionEvent event) {
        int actionIndex = event.getActionIndex();
        float pointX = event.getX(actionIndex);
        float pointY = event.getY(actionIndex);
        float[] point = {pointX, pointY};
        this.rawPoints.add(point);
    }

    /**
     * Moves the dot a quarter of the way toward (x, y): a dot at (100, 0) with target (140, 0)
     * ends at (110, 0).
     */
    public final void movePoint(float x, float y, int pointIndex) {
        float dx = (x - this.points[pointIndex - 1][0]) * 0.25f;
        float dy = (y - this.points[pointIndex - 1][1]) * 0.25f;
        this.points[pointIndex - 1][0] = this.points[pointIndex - 1][0] + dx;
        this.points[pointIndex - 1][1] = this.points[pointIndex - 1][1] + dy;
    }

    /**
     * Binds a raw touch to a logical dot. When the touch lies more than moveThreshold from the
     * dot, the dot's whole column follows: each other dot in the column is aimed at the touch plus
     * its current offset from the touched dot, so the column keeps its shape, and each moves a
     * quarter of the way there.
     */
    public final void assignPointer(int logicalIndex, int pointerIndex) {
        float pointX = this.rawPoints.get(pointerIndex)[0];
        float pointY = this.rawPoints.get(pointerIndex)[1];
        float dist = distance(pointX, pointY, this.points[logicalIndex - 1][0], this.points[logicalIndex - 1][1]);
        if (dist > this.moveThreshold) {
            // Dots 1-3 and 7 form one column; dots 4-6 and 8 form the other.
            if (logicalIndex <= 3 || logicalIndex == 7) {
                // Shift dots 1-3 (and 7) along with the touched dot.
                for (int idx = 1; idx <= 3; ++idx) {
                    if (logicalIndex != idx) {
                        movePoint(
                                (this.points[idx - 1][0] - this.points[logicalIndex - 1][0]) + pointX,
                                (this.points[idx - 1][1] - this.points[logicalIndex - 1][1]) + pointY,
                                idx);
                    }
                }
                if (this.pointCount == 8 && logicalIndex != 7) {
                    movePoint(
                            (this.points[6][0] - this.points[logicalIndex - 1][0]) + pointX,
                            (this.points[6][1] - this.points[logicalIndex - 1][1]) + pointY,
                            7);
                }
            } else {
                // Shift dots 4-6 (and 8) along with the touched dot.
                for (int idx = 4; idx <= 6; ++idx) {
                    if (logicalIndex != idx) {
                        movePoint(
                                (this.points[idx - 1][0] - this.points[logicalIndex - 1][0]) + pointX,
                                (this.points[idx - 1][1] - this.points[logicalIndex - 1][1]) + pointY,
                                idx);
                    }
                }
                if (this.pointCount == 8 && logicalIndex != 8) {
                    movePoint(
                            (this.points[7][0] - this.points[logicalIndex - 1][0]) + pointX,
                            (this.points[7][1] - this.points[logicalIndex - 1][1]) + pointY,
                            8);
                }
            }
            // The touched dot moves last because the offsets above are measured from its old
            // position. Example: dot 2 at (50, 100), dot 1 at (50, 60), touch at (90, 100); dot 1
            // aims at (90, 60) and ends at (60, 60), and dot 2 ends at (60, 100).
            movePoint(pointX, pointY, logicalIndex);
            // The renderer receives the same array reference, so later changes to points appear on
            // its next draw.
            DotOverlayRenderer renderer = ((BrailleScreenInputManager) this.callback).renderer;
            renderer.dotPositions = this.points;
            renderer.draw();
        }
        // Assign this raw pointer index to the logical point.
        this.pointerIndexMap.put(logicalIndex, pointerIndex);
        // Set the bit mask bit for this logical point.
        this.pointMask = this.pointMask | (1 << (logicalIndex - 1));
    }

    /**
     * The first call after Ready only switches to Maybe. In Maybe, while the bounding boxes still
     * overlap on the selected axis, the target becomes the new anchor and the method waits for
     * another call. Otherwise the two shapes are merged into points and the state returns to
     * Ready. dotMask only decides which pending flags are set.
     */
    public final void advanceState(int dotMask) {
        // Calibration completes once the new shape has moved entirely past the previous one.
        if (this.state == DirectorState.Ready) {
            this.state = DirectorState.Maybe;
            if (dotMask != 0) {
                this.pendingDots = true;
            }
            return;
        }

        if (this.state != DirectorState.Maybe) {
            Log.e("BrailleMotionEventDirector", "Should not reach this state!");
            return;
        }

        boolean overlapping;
        boolean mirrored = this.mirrored;
        {
            float[][] anchorPts = this.anchorPoints;
            float[][] targetPts = this.targetPoints;

            // Both arrays need at least one row, and targetPoints at least as many rows as
            // anchorPoints, because the loop indexes both by anchorPts.length.
            float aMinX = anchorPts[0][0], aMaxX = anchorPts[0][0];
            float aMinY = anchorPts[0][1], aMaxY = anchorPts[0][1];
            float tMinX = targetPts[0][0], tMaxX = targetPts[0][0];
            float tMinY = targetPts[0][1], tMaxY = targetPts[0][1];

            for (int i = 0; i < anchorPts.length; i++) {
                aMinX = Math.min(aMinX, anchorPts[i][0]);
                tMinX = Math.min(tMinX, targetPts[i][0]);
                aMinY = Math.min(aMinY, anchorPts[i][1]);
                tMinY = Math.min(tMinY, targetPts[i][1]);

                aMaxX = Math.max(aMaxX, anchorPts[i][0]);
                tMaxX = Math.max(tMaxX, targetPts[i][0]);
                aMaxY = Math.max(aMaxY, anchorPts[i][1]);
                tMaxY = Math.max(tMaxY, targetPts[i][1]);
            }

            // Orientation codes come from the manager's rotation mapping: 0° gives 1, 180° gives
            // 9, 270° gives 8, and others give 0. Example, not mirrored with orientation 1: the
            // anchor's x spans 100-200. A target with minimum x 150 overlaps; one with minimum x
            // 250 does not, so calibration proceeds.
            if (mirrored) {
                if (this.orientation == 8) {
                    overlapping = tMaxX > aMinX;
                } else if (this.orientation == 1) {
                    overlapping = tMinY < aMaxY;
                } else if (this.orientation == 0) {
                    overlapping = tMinX < aMaxX;
                } else {
                    overlapping = tMaxY > aMinY;
                }
            } else {
                if (this.orientation == 8) {
                    overlapping = tMinY < aMaxY;
                } else if (this.orientation == 1) {
                    overlapping = tMinX < aMaxX;
                } else if (this.orientation == 0) {
                    overlapping = tMaxY > aMinY;
                } else {
                    overlapping = tMaxX > aMinX;
                }
            }
        }

        if (overlapping) {
            if (dotMask != 0) {
                this.pendingDots = true;
            } else {
                SoundAlertPlayer soundAlertPlayer = ((BrailleScreenInputManager) this.callback).soundAlertPlayer;
                if (soundAlertPlayer != null) {
                    soundAlertPlayer.announce(6);
                }
            }
            // Both fields now refer to the same array, so the next comparison measures against
            // this shape.
            this.anchorPoints = this.targetPoints;
            return;
        }

        if (dotMask != 0) {
            this.pendingSpace = true;
        }
        // Each pending flag sends its own receiveDots(64), so up to two are sent before the layout
        // changes.
        if (this.pendingSpace) {
            ((BrailleScreenInputManager) this.callback).receiveDots(64);
        }

        if (this.pendingDots) {
            ((BrailleScreenInputManager) this.callback).receiveDots(64);
        }

        // The first half of oldPoints holds the anchor shape and the second half the target shape.
        float[][] oldPoints = new float[this.pointCount][2];
        for (int i = 0; i < this.pointCount/2; i++) {
            oldPoints[i][0] = this.anchorPoints[i][0];
            oldPoints[i][1] = this.anchorPoints[i][1];
        }

        for (int i = 0; i < this.pointCount/2; i++) {
            oldPoints[(this.pointCount/2)+i][0] = this.targetPoints[i][0];
            oldPoints[(this.pointCount/2)+i][1] = this.targetPoints[i][1];
        }

        float[][] newLeft = new float[this.pointCount/2][2];
        float[][] newRight = new float[this.pointCount/2][2];
        float[][] newPoints = new float[this.pointCount][2];
        // sortByAxis orders rows descending, and reverse turns that into ascending. The merged
        // points are split along one axis into two columns of pointCount/2, and each column is
        // then ordered along the other axis. Example, not mirrored with orientation 1: the three
        // points with the largest x form the left column, and each column is reversed into
        // ascending y, so dot 1 is that column's smallest-y point.
        if (!mirrored) {
            if (this.orientation == 8 || this.orientation == 0) {
                PointArrays.sortByAxis(oldPoints, 1);
            } else {
                PointArrays.sortByAxis(oldPoints, 0);
            }
            if (this.orientation == 0 || this.orientation == 9) {
                PointArrays.reverse(oldPoints, this.pointCount - 1);
            }
            for (int i = 0; i < this.pointCount/2; i++) {
                newLeft[i][0] = oldPoints[i][0];
                newLeft[i][1] = oldPoints[i][1];
                newRight[i][0] = oldPoints[i + (this.pointCount/2)][0];
                newRight[i][1] = oldPoints[i + (this.pointCount/2)][1];
            }
            if (this.orientation == 8 || this.orientation == 0) {
                PointArrays.sortByAxis(newLeft, 0);
                PointArrays.sortByAxis(newRight, 0);
            } else {
                PointArrays.sortByAxis(newLeft, 1);
                PointArrays.sortByAxis(newRight, 1);
            }
            if (this.orientation == 0 || this.orientation == 1) {
                PointArrays.reverse(newLeft, (this.pointCount/2) - 1);
                PointArrays.reverse(newRight, (this.pointCount/2) - 1);
            }
            // The first three rows of each column become dots 1-3 and 4-6; with eight dots, the
            // fourth rows become dots 7 and 8.
            for (int i = 0; i < 3; i++) {
                newPoints[i][0] = newLeft[i][0];
                newPoints[i][1] = newLeft[i][1];
                newPoints[i + 3][0] = newRight[i][0];
                newPoints[i + 3][1] = newRight[i][1];
            }
            if ( this.pointCount == 8 ) {
                newPoints[6][0] = newLeft[3][0];
                newPoints[6][1] = newLeft[3][1];
                newPoints[7][0] = newRight[3][0];
                newPoints[7][1] = newRight[3][1];
            }
        } else if (mirrored) {
            if (this.orientation == 8 || this.orientation == 0) {
                PointArrays.sortByAxis(oldPoints, 0);
            } else {
                PointArrays.sortByAxis(oldPoints, 1);
            }
            if (this.orientation == 8 || this.orientation == 9) {
                PointArrays.reverse(oldPoints, this.pointCount - 1);
            }
            for (int i = 0; i < this.pointCount/2; i++) {
                newLeft[i][0] = oldPoints[i][0];
                newLeft[i][1] = oldPoints[i][1];
                newRight[i][0] = oldPoints[i + (this.pointCount/2)][0];
                newRight[i][1] = oldPoints[i + (this.pointCount/2)][1];
            }
            // In the mirrored case only the left column is reordered; the right column keeps its
            // order from the first sort.
            PointArrays.reverse(newLeft, (this.pointCount/2) - 1);
            for (int i = 0; i < 3; i++) {
                newPoints[i][0] = newLeft[i][0];
                newPoints[i][1] = newLeft[i][1];
                newPoints[i + 3][0] = newRight[i][0];
                newPoints[i + 3][1] = newRight[i][1];
            }
            if ( this.pointCount == 8 ) {
                newPoints[6][0] = newLeft[3][0];
                newPoints[6][1] = newLeft[3][1];
                newPoints[7][0] = newRight[3][0];
                newPoints[7][1] = newRight[3][1];
            }
        }
        this.points = newPoints;

        {
            BrailleScreenInputManager inputManager = (BrailleScreenInputManager) this.callback;
            SoundAlertPlayer soundAlertPlayer = inputManager.soundAlertPlayer;
            if (soundAlertPlayer != null) {
                soundAlertPlayer.announce(7);
            }
            // The confirmation names the mode from tabletopMode, and it needs service to be set.
            String modeText = inputManager.service.getString(
                    inputManager.tabletopMode ? R.string.tabletop : R.string.screen_away);
            inputManager.speak(new Utterance(1,
                    inputManager.service.getString(R.string.calibrated) + ", " +
                            modeText + ", " +
                            inputManager.service.getString(R.string.swipe_four_for_help)));
        }

        {
            BrailleScreenInputManager inputManager = (BrailleScreenInputManager) this.callback;
            DotOverlayRenderer renderer = inputManager.renderer;
            renderer.dotPositions = this.points;
            renderer.draw();
        }

        // Clearing the flags here keeps a finished calibration's pending dots from being sent
        // again by the next one.
        this.pendingSpace = false;
        this.pendingDots = false;
        this.state = DirectorState.Ready;
    }

    /**
     * Matches the touch at rawIndex to a dot. The nearest unchecked dot within hitRadius is taken
     * if it is free. If it is held, the new touch takes it only when the dot has no
     * pointerIndexMap entry or the touch is strictly closer than the holder's, and the displaced
     * touch is then resolved again. A farther touch marks the dot checked and tries the next
     * nearest. An out-of-range index, no remaining dot, or a nearest dot outside hitRadius leaves
     * the touch unassigned.
     */
    public final void resolvePointer(int rawIndex) {
        if (this.rawPoints.size() <= rawIndex) {
            return;
        }
        float rawX = this.rawPoints.get(rawIndex)[0];
        float rawY = this.rawPoints.get(rawIndex)[1];
        float touchX = rawX;
        float touchY = rawY;
        ArrayList<Integer> checkedList = new ArrayList<Integer>();
        for (;;) {
            int logicalIndex = nearestPoint(touchX, touchY, checkedList);
            if (logicalIndex == -1) {
                return;
            }
            float dotX = this.points[logicalIndex - 1][0];
            float dotY = this.points[logicalIndex - 1][1];
            float dist = distance(touchX, touchY, dotX, dotY);
            // Candidates come nearest first, so if this one is out of range, every remaining one
            // is too.
            if (!(dist < this.hitRadius)) {
                return;
            }
            int pointBit = 1 << (logicalIndex - 1);
            boolean isOccupied = (this.pointMask & pointBit) != 0;
            if (!isOccupied) {
                assignPointer(logicalIndex, rawIndex);
                return;
            }
            dotX = this.points[logicalIndex - 1][0];
            dotY = this.points[logicalIndex - 1][1];
            // A dot without an assigned pointer is taken over; otherwise only by a closer touch.
            boolean closer;
            if (this.pointerIndexMap.indexOfKey(logicalIndex) >= 0) {
                int heldRaw = this.pointerIndexMap.get(logicalIndex);
                closer = dist < distance(this.rawPoints.get(heldRaw)[0],
                                         this.rawPoints.get(heldRaw)[1],
                                         dotX, dotY);
            } else {
                closer = true;
            }
            if (!closer) {
                checkedList.add(logicalIndex);
                continue;
            }
            // SparseIntArray.get returns 0 for a missing key, so a dot with no entry makes raw
            // touch 0 be resolved again.
            int previousRaw = this.pointerIndexMap.get(logicalIndex);
            assignPointer(logicalIndex, rawIndex);
            resolvePointer(previousRaw);
            return;
        }
    }
}
