package braille2;

import android.view.ViewConfiguration;

import androidx.annotation.NonNull;

import app.dialogs.BuildUtils;

public final class GestureConfig {
    public static final boolean DEBUG = BuildUtils.isDevBuild;

    /**
     * Read once at class load, in milliseconds.
     */
    public static final float DOUBLE_TAP_TIMEOUT = (float) ViewConfiguration.getDoubleTapTimeout();

    public final int maxFingers;
    public final int minFingers;
    public float threshold;
    public boolean enabled;
    public float[][] positions;
    /**
     * Starts at one finger regardless of minFingers.
     */
    @NonNull
    public int fingerCount = 1;

    public GestureConfig(int maxFingers, int minFingers, boolean enabled) {
        this.maxFingers = maxFingers;
        this.enabled = enabled;
        this.minFingers = minFingers;
    }
}
