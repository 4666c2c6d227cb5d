/*
 * Wraps an accessibility service's magnification controller together with a full-screen overlay.
 * The getters read scale, center and region, and on any exception they log and return a fallback.
 * The queue methods append line and rectangle objects to the overlay's drawObjects list, and flush
 * renders that list. Every mutator locks the wrapper first and then the overlay, so other code
 * touching the queue must keep that order. The constructor also looks up a hidden callback-toggle
 * method by reflection.
 */
package app.magnifier;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Region;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.amazon.logan.LoganAccessibilityService;

import java.lang.reflect.Method;

/**
 * Wraps the service's magnification controller and the overlay used to draw the frame around the
 * magnified area.
 */
public final class MagnificationWrapper {
    /**
     * Overlay whose drawObjects list is guarded by locking on the overlay object itself.
     */
    @NonNull public final FullscreenOverlay eventQueue;

    @NonNull public final AccessibilityService.MagnificationController controller;
    /**
     * Stays null when the inner class is not found or the reflective lookup throws.
     */
    @Nullable public Method callbackMethod;

    public final LoganAccessibilityService service;

    /**
     * @param service whose magnification controller is wrapped
     */
    @WorkerThread
    public MagnificationWrapper(@NonNull LoganAccessibilityService service) {
        this.service = service;
        this.eventQueue = new FullscreenOverlay(service);
        this.callbackMethod = null;
        // Look up the hidden setMagnificationCallbackEnabled method by reflection
        Class<?>[] classes = AccessibilityService.class.getDeclaredClasses();
        // Matches the inner class by its binary name, and stops at the first match whether or not
        // the method lookup succeeded.
        for (final Class<?> innerClass: classes) {
            if (!innerClass.getName().equals(
                    "android.accessibilityservice.AccessibilityService$MagnificationController")) {
                continue;
            }
            try {
                this.callbackMethod = innerClass.getDeclaredMethod(
                        "setMagnificationCallbackEnabled",
                        boolean.class);
                // Lets invoke bypass Java access checks on the non-public method.
                this.callbackMethod.setAccessible(true);
            } catch (Exception e) {
                Log.w("ScreenMagnifierController", "ScreenMagnifierController " + e);
            }
            break;
        }

        this.controller = this.service.getMagnificationController();
    }

    @AnyThread
    public synchronized float getScale() {
        try {
            // Clamps the result to at least 1, so a reported 0.5 reads as 1 (unmagnified); the
            // fallback on failure is also 1.
            return Math.max(this.controller.getScale(), 1f);
        } catch (Exception e) {
            Log.w("ScreenMagnifierController", "getMagnificationScale " + e);
            return 1f;
        }
    }

    /**
     * The magnification center.
     * @return the x-coordinate of the magnification center.
     */
    @AnyThread
    public synchronized float getCenterX() {
        try {
            // Falls back to 0 when the controller throws.
            return this.controller.getCenterX();
        } catch (Exception e) {
            Log.w("ScreenMagnifierController", "getMagnificationCenterX " + e);
            return 0f;
        }
    }

    /**
     * The magnification center.
     * @return the y-coordinate of the magnification center.
     */
    @AnyThread
    public synchronized float getCenterY() {
        try {
            return this.controller.getCenterY();
        } catch (Exception e) {
            Log.w("ScreenMagnifierController", "getMagnificationCenterY " + e);
            return 0f;
        }
    }

    /**
     * @return the magnification region, or null if it cannot be read.
     */
    @AnyThread
    @Nullable
    public synchronized Region getRegion() {
        try {
            // Callers must handle null, which is returned when the controller throws.
            return this.controller.getMagnificationRegion();
        } catch (Exception e) {
            Log.w("ScreenMagnifierController", "getMagnificationRegion " + e);
            return null;
        }
    }

    /**
     * Queue a line to draw on the overlay.
     */
    @AnyThread
    public synchronized void queueLine(final float startX, final float startY, final float endX,
            final float endY, final float strokeWidth, final int fillColor) {
        // Lock order is wrapper (from the method) and then overlay.
        synchronized (this.eventQueue) {
            this.eventQueue.drawObjects.add(new FullscreenOverlay.LineObject(startX,
                    startY,
                    endX,
                    endY,
                    strokeWidth,
                    fillColor));
        }
    }

    /**
     * Queue a rectangle to draw on the overlay.
     */
    @AnyThread
    public synchronized void queueRect(
            final float startX, final float startY, final float endX, final float endY,
            final int color) {
        synchronized (this.eventQueue) {
            this.eventQueue.drawObjects.add(new FullscreenOverlay.RectObject(
                    startX, startY, endX, endY, color));
        }
    }

    /**
     * Renders whatever is queued and does not clear the queue.
     */
    public synchronized void flush() {
        this.eventQueue.draw();
    }

    @AnyThread
    public synchronized void setScaleAndCenter(final float scale, final float centerX, final float
            centerY) {
        try {
            // Nudge the scale slightly when it is unchanged
            final float diff = getScale() == scale ? 0.0001f : 0;
            // Passes false for the animate flag, and sets the scale before the center.
            this.controller.setScale(scale + diff, false);
            this.controller.setCenter(centerX, centerY, false);
        } catch (Exception e) {
            Log.w("ScreenMagnifierController", "setMagnificationScaleAndCenter " + e);
        }
    }
}
