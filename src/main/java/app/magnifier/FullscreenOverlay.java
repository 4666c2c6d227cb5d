/*
 * Full-screen SurfaceView overlay that paints the magnifier's shapes. The constructor creates the
 * surface and, on API 34 and later, ORs extra private flags into the layoutParams taken from the
 * superclass. It then posts the attachment of the surface to the main thread. Shapes are added to
 * drawObjects while holding the overlay's lock. draw() clears the surface to transparent, paints
 * every shape in list order and posts the frame. LineObject and RectObject are the two shapes
 * defined here, and each configures its own Paint once, at construction.
 */
package app.magnifier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.ColorInt;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.dialogs.BuildUtils;

import accessibility.controls.ActionConsumer;

import java.util.LinkedList;

/**
 * Surface overlay for use in Full-Screen Magnifier
 */
public final class FullscreenOverlay extends overlay.FullscreenOverlay {

    /**
     * Error logs from attaching and drawing are written only when this flag is set.
     */
    public static final boolean debug = BuildUtils.isDevBuild;
    @WorkerThread
    public FullscreenOverlay(@NonNull Context context) {
        // windowManager, layoutParams and privateFlagsField come from the superclass, so they are
        // ready once this call returns.
        super(context);

        this.surfaceView = new SurfaceView(context);
        this.surfaceHolder = surfaceView.getHolder();

        if (Build.VERSION.SDK_INT >= 34) {
            try {
                // A null field only logs a warning and leaves the flags as they were.
                if (privateFlagsField != null) {
                    int privateFlags = privateFlagsField.getInt(layoutParams);
                    // Add private window flags to the overlay's layout params
                    privateFlagsField.setInt(layoutParams, privateFlags | 0x600000);
                } else {
                    Log.w("FullscreenAccessibilityOverlay", "sPrivateFlagsField is null");
                }
            } catch (IllegalAccessException t) {
                Log.e("FullscreenAccessibilityOverlay", "Unable to set private flags: " + t);
            }
        }

        // Attach the surface on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // The constructor may run on a worker thread, so addView is posted to the main
                // looper. A failure is logged only in debug builds, and the overlay then stays
                // unattached.
                windowManager.addView(surfaceView, layoutParams);
            } catch (Exception e) {
                if (debug) Log.e("PictureInPictureOverlay", "", e);
            }
        });
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // BELOW are methods for DRAWING
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull public final SurfaceView surfaceView;
    @NonNull public final SurfaceHolder surfaceHolder;
    @GuardedBy("this") @NonNull public final LinkedList<DrawObject> drawObjects = new LinkedList<>();

    /**
     * Synchronizing on this uses the same lock that guards drawObjects, so the list cannot change
     * while a frame is being painted.
     */
    public final synchronized void draw() {
        final Canvas canvas = surfaceHolder.lockCanvas();

        // lockCanvas returns null while the surface is not ready, for example before attachment
        // completes, and then nothing is drawn.
        if (canvas == null) return; // Fail fast
        try {
            // CLEAR mode wipes the previous frame's pixels, so removed shapes do not linger on
            // screen.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawObjects.forEach(new ActionConsumer(3, canvas));
        } catch (Exception e) {
            if (debug) Log.e("PictureInPictureOverlay", "Exception caught while drawing canvas objects: ", e);
        } finally {
            // Unlocking in finally releases and posts the canvas even when a shape throws;
            // otherwise the surface would stay locked for later frames.
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // BELOW are Draw Objects
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @FunctionalInterface public interface DrawObject {
        /**
         * Implementations paint onto the locked canvas and are called while the overlay's lock is
         * held.
         */
        void draw(@NonNull Canvas canvas);
    }

    /** Internal class for drawing lines */
    public static final class LineObject implements DrawObject {
        public final Paint paint = new Paint();
        public final float startX;
        public final float startY;
        public final float stopX;
        public final float stopY;

        /**
         * Creates a line with the given properties. Note that the line is drawn including
         * both endpoints, thus the length of the line is (length + width)
         */
        public LineObject(float startX, float startY, float stopX, float stopY, float width, @ColorInt int color) {
            this.startX = startX;
            this.startY = startY;
            this.stopX = stopX;
            this.stopY = stopY;

            // The square cap extends each end by half the stroke width; for example, a line from
            // x=0 to x=100 with width 10 covers x=-5 to x=105.
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setColor(color);
        }

        @Override public final void draw(@NonNull Canvas canvas) {
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }
    }

    /** Internal class for drawing rects */
    public static final class RectObject implements DrawObject {
        public final float left, top, right, bottom;
        public final Paint paint = new Paint();

        /** Creates a filled rect with the given properties */
        public RectObject(float left, float top, float right, float bottom, @ColorInt int color) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;

            paint.setStrokeCap(Paint.Cap.SQUARE);
            // FILL style paints the area between the four edges with the paint's color; the stroke
            // cap does not affect a filled rect.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }

        @Override public final void draw(@NonNull Canvas canvas) {
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
