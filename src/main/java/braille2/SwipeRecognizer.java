/*
 * Classifies one stroke from its start and end points into a SwipeDirection, then remaps that
 * screen direction by rotation and mirrored, both set by the caller. A stroke must travel more
 * than slop along a near-horizontal or near-vertical line; shorter strokes give None and longer
 * off-axis ones give ErrantSwipe. classifySwipe itself returns only None, ErrantSwipe or one of
 * the four swipes.
 */
package braille2;

import android.view.MotionEvent;

import app.dialogs.BuildUtils;

import java.util.List;

public final class SwipeRecognizer {

    public enum SwipeDirection {
        None,
        SwipeRight,
        SwipeDown,
        SwipeLeft,
        SwipeUp,
        ScrubUp,
        ScrubRight,
        ScrubDown,
        ScrubLeft,
        ErrantSwipe,
        ErrantScrub
    }

    public static final boolean DEBUG = BuildUtils.isDevBuild;
    public int rotation;
    public boolean mirrored;
    /**
     * Minimum travel in pixels, 5 per unit of scale, derived from scale alone.
     */
    public final float slop;

    public SwipeRecognizer(List<MotionEvent> list, int pointerId, int scale) {
        this.slop = ((float) scale) * 5.0f;
    }

    /**
     * Returns dx² + dy²; classifySwipe takes the square root itself.
     */
    public static float squaredDistance(float x1, float y1, float x2, float y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return (float) ((dy * dy) + (dx * dx));
    }

    /**
     * Turns a swipe one quarter clockwise per step, Right to Down to Left to Up to Right,
     * recursing rotation times; SwipeUp with 2 gives Right, then Down. Any non-swipe direction
     * gives None once rotation is above 0.
     */
    public static SwipeDirection rotateDirection(SwipeDirection swipeDirection, int rotation) {
        if (rotation == 0) {
            return swipeDirection;
        }
        if (swipeDirection == SwipeDirection.SwipeRight) {
            return rotateDirection(SwipeDirection.SwipeDown, rotation - 1);
        }
        if (swipeDirection == SwipeDirection.SwipeDown) {
            return rotateDirection(SwipeDirection.SwipeLeft, rotation - 1);
        }
        if (swipeDirection == SwipeDirection.SwipeLeft) {
            return rotateDirection(SwipeDirection.SwipeUp, rotation - 1);
        }
        return swipeDirection == SwipeDirection.SwipeUp ? rotateDirection(SwipeDirection.SwipeRight, rotation - 1) : SwipeDirection.None;
    }

    public final SwipeDirection classifySwipe(float startX, float endX, float startY, float endY) {
        SwipeDirection result = SwipeDirection.None;
        if (startX == endX && startY == endY) {
            return SwipeDirection.None;
        }
        // Slope is |dy/dx|, infinite for a vertical stroke. With slop 10, (0,0) to (30,5) has
        // slope 0.17 and moves 30 to the right, so SwipeRight; (0,0) to (20,20) has slope 1, too
        // steep for left or right and too flat for up or down, and its length 28.3 ≥ 10 makes it
        // ErrantSwipe.
        float slope = Math.abs(startX == endX ? startY == endY ? 0.0f : Float.POSITIVE_INFINITY : (endY - startY) / (endX - startX));
        // SwipeRight needs endX beyond startX + slop with slope under 0.5; every other stroke is
        // sorted in this branch.
        if (startX + this.slop > endX || slope >= 0.5f) {
            if (startX >= this.slop + endX && slope < 0.5f) {
                result = SwipeDirection.SwipeLeft;
            } else if (startY + this.slop <= endY && slope > 2.0f) {
                result = SwipeDirection.SwipeDown;
            } else if (startY >= this.slop + endY && slope > 2.0f) {
                result = SwipeDirection.SwipeUp;
            } else if (Math.sqrt((double) squaredDistance(startX, startY, endX, endY)) >= ((double) this.slop)) {
                result = SwipeDirection.ErrantSwipe;
            }
        } else {
            result = SwipeDirection.SwipeRight;
        }
        if (result == SwipeDirection.None || result == SwipeDirection.ErrantSwipe) {
            return result;
        }
        // Map the screen direction to the direction relative to the current rotation
        if (this.mirrored) {
            // When mirrored, rotation 8 keeps the result, while 1, 0 and any other value turn it
            // 1, 2 and 3 quarters clockwise.
            if (this.rotation == 8) {
                return result;
            }
            if (this.rotation == 1) {
                return rotateDirection(result, 1);
            }
            if (this.rotation == 0) {
                return rotateDirection(result, 2);
            }
            return rotateDirection(result, 3);
        } else if (this.rotation == 0) {
            // Without mirroring, rotation 0 reflects across the diagonal, swapping Right with Down
            // and Left with Up.
            if (result == SwipeDirection.SwipeRight) {
                return SwipeDirection.SwipeDown;
            }
            if (result == SwipeDirection.SwipeDown) {
                return SwipeDirection.SwipeRight;
            }
            if (result == SwipeDirection.SwipeLeft) {
                return SwipeDirection.SwipeUp;
            }
            return result == SwipeDirection.SwipeUp ? SwipeDirection.SwipeLeft : result;
        } else if (this.rotation == 1) {
            // Rotation 1 swaps only Left and Right.
            if (result == SwipeDirection.SwipeRight) {
                return SwipeDirection.SwipeLeft;
            }
            if (result == SwipeDirection.SwipeLeft) {
                return SwipeDirection.SwipeRight;
            }
            return result;
        } else if (this.rotation != 8) {
            // Values other than 0, 1, 8 and 9 keep the screen direction, and 9 swaps Up and Down.
            if (this.rotation != 9) {
                return result;
            }
            if (result == SwipeDirection.SwipeUp) {
                return SwipeDirection.SwipeDown;
            }
            if (result == SwipeDirection.SwipeDown) {
                return SwipeDirection.SwipeUp;
            }
            return result;
        } else if (result == SwipeDirection.SwipeRight) {
            // Rotation 8 reflects across the other diagonal: Right becomes Up and Up becomes
            // Right, Down becomes Left and Left becomes Down.
            return SwipeDirection.SwipeUp;
        } else {
            if (result == SwipeDirection.SwipeDown) {
                return SwipeDirection.SwipeLeft;
            }
            if (result == SwipeDirection.SwipeLeft) {
                return SwipeDirection.SwipeDown;
            }
            return result == SwipeDirection.SwipeUp ? SwipeDirection.SwipeRight : result;
        }
    }
}
