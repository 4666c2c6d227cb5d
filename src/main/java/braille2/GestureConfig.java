/*
 * Holds the settings and tap state for gesture recognition: a fixed touch point size and
 * orientation, a mirroring switch, and the time, points and count of the latest taps, with the
 * system double-tap timeout in milliseconds kept as a float to compare against tap times.
 */
package braille2;

import android.view.ViewConfiguration;

import androidx.annotation.NonNull;

import app.dialogs.BuildUtils;

public final class GestureConfig {
    public static final boolean DEBUG = BuildUtils.isDevBuild;

    public static final float DOUBLE_TAP_TIMEOUT = (float) ViewConfiguration.getDoubleTapTimeout();

    public final int touchPointSize;
    public final int orientation;
    public float lastTapTime;
    public boolean mirrored;
    public float[][] lastTapPoints;
    /**
     * Starts at one tap.
     */
    @NonNull
    public int tapCount = 1;

    public GestureConfig(int touchPointSize, int orientation, boolean mirrored) {
        this.touchPointSize = touchPointSize;
        this.mirrored = mirrored;
        this.orientation = orientation;
    }
}
