package app.magnifier;

import android.content.ContentResolver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.amazon.logan.LoganAccessibilityService;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.NavigationCursor;
import app.accessibility3.LoganCore;
import app.dialogs.AnalyticsCounter;
import app.dialogs.HiddenApiReflector;
import app.dialogs.PlatformSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * <p><i>'Zoom' a window in or out to assist users with low vision (hard of seeing).</i></p>
 * <p>
 * Zooming and panning are driven by key presses. An overlay frame shows the magnified area
 * relative to the whole display.
 */
public final class ScreenMagnifier implements NavigationCursor.NavigationListener {
    /**
     * The menu repeat window; holding menu this long toggles explore mode (message 4).
     */
    public static final long ONE_SECOND_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Allowed zoom levels.
     */
    public static final float SCALE_STEPS[] = { 1f, 1.25f, 1.5f, 1.75f, 2f, 2.5f, 3f, 4f, 5f, 6.5f, 8f, 10f };

    /**
     * Key codes looked up by name at runtime.
     */
    @VisibleForTesting public static final int ZOOM_TOGGLE_KEYCODE =
            HiddenApiReflector.getStaticIntField("KEYCODE_ZOOM_TOGGLE");

    @VisibleForTesting public static final int PAN_UP_KEYCODE = HiddenApiReflector.getStaticIntField("KEYCODE_PAN_UP");
    @VisibleForTesting public static final int PAN_DOWN_KEYCODE = HiddenApiReflector.getStaticIntField("KEYCODE_PAN_DOWN");
    @VisibleForTesting public static final int PAN_LEFT_KEYCODE = HiddenApiReflector.getStaticIntField("KEYCODE_PAN_LEFT");
    @VisibleForTesting public static final int PAN_RIGHT_KEYCODE = HiddenApiReflector.getStaticIntField("KEYCODE_PAN_RIGHT");

    /**
     * toMillis on a value already in milliseconds leaves it unchanged, so this is 500.
     */
    @VisibleForTesting
    public static final long MAGNIFY_DELAY_MS = TimeUnit.MILLISECONDS.toMillis(500);

    /**
     * A menu press within this time of the last menu release, after a short menu press, is a
     * double press and passes through.
     */
    public static final long MENU_REPEAT_TIMEOUT = ONE_SECOND_MS;

    /**
     * A menu press released within this time counts as short.
     */
    public static final long KEY_INTERVAL_TIMEOUT = MAGNIFY_DELAY_MS;

    @NonNull public final LoganCore host;
    @NonNull public final NavigationCursor navigationManager;
    @NonNull public final MagnificationWrapper magnifier;

    @NonNull public final LoganAccessibilityService service;

    /**
     * Set when callbacks are enabled and never cleared by the code shown.
     */
    public boolean started;

    /**
     * When set, the display is shown at 100% with a frame around the magnified area.
     */
    public volatile boolean magnifying;

    public boolean exploreMode;

    public int idleCount;

    public boolean locked;

    public long lastActionTime;

    /**
     * Recently pressed keys; the second element of each pair is the key code.
     */
    @NonNull
    @VisibleForTesting
    public final ArrayList<Pair<Long, Integer>> keyHistory;

    @NonNull public final HashSet<Integer> heldKeys;

    /**
     * Center of the magnified area, in display coordinates.
     */
    public volatile float centerX, centerY;

    /**
     * Current zoom level.
     */
    public volatile float scale;

    /**
     * Whether magnification callbacks are enabled.
     */
    public volatile boolean callbackEnabled;

    @NonNull public final Handler handler;

    /**
     * @param host provides the service and the navigation cursor
     */
    @WorkerThread
    public ScreenMagnifier(@NonNull final LoganCore host) {
        heldKeys = new HashSet<>();
        locked = false;
        lastActionTime = 0;
        exploreMode = false;
        keyHistory = new ArrayList<>();
        scale = 1.0f;
        callbackEnabled = false;
        // Handler(Callback) binds to the constructing thread's Looper and throws if that thread
        // has none.
        handler = new Handler(new FollowFocusHandler(this));

        this.host = host;
        this.service = host.service;
        this.navigationManager = host.cursor;
        this.magnifier = new MagnificationWrapper(this.service);
        final ContentResolver resolver = this.service.getContentResolver();

        // Runs only after handler, navigationManager and magnifier are assigned, because
        // setCallbackEnabled uses all three.
        this.setCallbackEnabled(
                PlatformSettings.isMagnificationEnabled(resolver));

        // Writing a secure setting needs WRITE_SECURE_SETTINGS; without it putInt throws
        // SecurityException, which nothing here catches.
        if (Build.VERSION.SDK_INT >= 34) {
            Settings.Secure.putInt(
                    this.service.getContentResolver(),
                    "accessibility_magnify_nav_and_ime",
                    1);
        }
    }

    /**
     * Draw a rectangle outline that is inside the bounds of the rectangle specified by the passed-in
     * values.
     * @param rect rectangle in display coordinates
     * @param borderWidth inset (pixels) of the inner rectangle; when positive, the outer rectangle is
     *                    drawn in yellow first
     * @param context color to paint the border
     */
    public final void drawFrame(
            @NonNull final Rect rect,
            final int borderWidth,
            final int context) {
        // With a zero or negative width only the inner rectangle is queued, so the yellow outer
        // edge is skipped.
        if (borderWidth > 0) {
            magnifier.queueRect(rect.left, rect.top, rect.right, rect.bottom, Color.YELLOW);
        }
        magnifier.queueRect(rect.left + borderWidth,
                rect.top + borderWidth,
                rect.right - borderWidth,
                rect.bottom - borderWidth,
                context);
    }

    /**
     * Draw four lines inset from the edges of the rectangle specified by the passed-in values.
     * @param rect rectangle in display coordinates
     * @param borderWidth stroke width (pixels) of the lines
     * @param context color to paint the lines
     */
    public final void drawCorners(@NonNull final Rect rect, final int borderWidth, final int context) {
        // The 10 px inset keeps the lines off the rectangle's edge; the extra -1 on right and
        // bottom allows for Rect's exclusive far edges. For a 0..100 rect, the top line runs from
        // x 10 to 89.
        final float EDGE_LENGTH = 10;
        magnifier.queueLine(rect.left + EDGE_LENGTH,
                rect.top + EDGE_LENGTH,
                rect.right - EDGE_LENGTH - 1,
                rect.top + EDGE_LENGTH,
                (float) borderWidth,
                context);
        magnifier.queueLine(rect.left + EDGE_LENGTH,
                rect.bottom - EDGE_LENGTH - 1,
                rect.right - EDGE_LENGTH - 1,
                rect.bottom - EDGE_LENGTH - 1,
                (float) borderWidth,
                context);
        magnifier.queueLine(rect.left + EDGE_LENGTH,
                rect.top + EDGE_LENGTH,
                rect.left + EDGE_LENGTH,
                rect.bottom - EDGE_LENGTH - 1,
                (float) borderWidth,
                context);
        magnifier.queueLine(rect.right - EDGE_LENGTH - 1,
                rect.top + EDGE_LENGTH,
                rect.right - EDGE_LENGTH - 1,
                rect.bottom - EDGE_LENGTH - 1,
                (float) borderWidth,
                context);
    }

    /**
     * Draw an overlay frame showing the magnified area relative to the display.
     * @param scale 1=native/not magnified, 2=twice size, etc.
     * @param x absolute center of the visible, magnified area in screen coordinates
     * @param y absolute center of the visible, magnified area in screen coordinates
     */
    public final void showFrame(final float scale, final float x, final float y) {
        // Same lock order as queueLine and queueRect (wrapper, then queue), so clearing cannot
        // deadlock with a concurrent enqueue.
        synchronized (this.magnifier) {
            synchronized (this.magnifier.eventQueue) {
                this.magnifier.eventQueue.drawObjects.clear();
            }
        }

        final Region region = this.magnifier.getRegion();
        // With no readable region the queue stays cleared, nothing is flushed, and message 3 is
        // not rescheduled.
        if (region == null) {
            return;
        }

        // At 100% scale, outline the area that would be magnified at the current scale
        if (this.magnifying) {
            final int DEBUG_LINE_WIDTH = 20;

            Rect displayRegion = region.getBounds();
            // Moves the bounds to the origin, growing right and bottom by the old left and top.
            // Bounds of (0,0,1920,1080) stay as they are.
            displayRegion.right = displayRegion.left + displayRegion.right;
            displayRegion.left = 0;
            displayRegion.bottom = displayRegion.top + displayRegion.bottom;
            displayRegion.top = 0;

            Rect trailRegion = region.getBounds();
            trailRegion.right = trailRegion.left + trailRegion.right;
            trailRegion.left = 0;
            trailRegion.bottom = trailRegion.top + trailRegion.bottom;
            trailRegion.top = 0;

            // Sized from the field scale, not the parameter. At 1920x1080 and 2x this gives
            // 960x540.
            trailRegion.right = (int) (trailRegion.right / this.scale);
            trailRegion.bottom = (int) (trailRegion.bottom / this.scale);

            final float magnifiedLeft =
                    this.centerX - trailRegion.width() / 2.0f;
            final float magnifiedTop =
                    this.centerY - trailRegion.height() / 2.0f;

            // Keep the outlined area inside the display
            trailRegion.offset(
                    (int) Math.min(Math.max(magnifiedLeft, 0), displayRegion.right - trailRegion.width()),
                    (int) Math.min(Math.max(magnifiedTop, 0), displayRegion.bottom - trailRegion.height()));

            this.centerX = trailRegion.centerX();
            this.centerY = trailRegion.centerY();

            // The black 20 px pass is queued before the yellow 10 px pass, so the yellow corners
            // get a dark edge.
            this.drawCorners(trailRegion, DEBUG_LINE_WIDTH, Color.BLACK);
            this.drawCorners(trailRegion, DEBUG_LINE_WIDTH / 2, Color.YELLOW);

        // Show a small map of the display with the magnified area inside it
        } else {
            final int DEBUG_LINE_WIDTH = 7;

            final Rect trailRegion = region.getBounds();
            trailRegion.right = trailRegion.left + trailRegion.right;
            trailRegion.left = 0;
            trailRegion.bottom = trailRegion.top + trailRegion.bottom;
            trailRegion.top = 0;

            // The magnified rect is to scale so derive the size from the scale.
            final Rect zoomRegion = new Rect();
            // Uses the scale parameter. The +0.5 below rounds non-negative coordinates to the
            // nearest pixel, and right = x + w - w/2 keeps the full width.
            final float zoomWidth = trailRegion.width() / scale;
            final float zoomHeight = trailRegion.height() / scale;
            zoomRegion.left = (int) (x - zoomWidth / 2.0f + 0.5f);
            zoomRegion.right = (int) (x + zoomWidth - zoomWidth / 2.0f + 0.5f);
            zoomRegion.top = (int) (y - zoomHeight / 2.0f + 0.5f);
            zoomRegion.bottom = (int) (y + zoomHeight - zoomHeight / 2.0f + 0.5f);

            // The map is 20% of the display, 25 px from the top and the right edge. At width 1920,
            // extraPadding = 1536 - 25 = 1511, so the 384 px map spans 1511 to 1895.
            final int extraPadding = (int) (trailRegion.width() * 0.8f - 25);
            trailRegion.top = (int) (trailRegion.top * 0.2f);
            trailRegion.bottom = (int) (trailRegion.bottom * 0.2f);
            trailRegion.left = (int) (trailRegion.left * 0.2f);
            trailRegion.right = (int) (trailRegion.right * 0.2f);
            trailRegion.offset(extraPadding, 25);

            zoomRegion.top = (int) (zoomRegion.top * 0.2f);
            zoomRegion.bottom = (int) (zoomRegion.bottom * 0.2f);
            zoomRegion.left = (int) (zoomRegion.left * 0.2f);
            zoomRegion.right = (int) (zoomRegion.right * 0.2f);
            zoomRegion.offset(extraPadding, 25);

            // Cap to inside the outer region.
            if (Math.abs(trailRegion.width() - zoomRegion.width()) < DEBUG_LINE_WIDTH * 2 + 12) {
                zoomRegion.right -= 2 * DEBUG_LINE_WIDTH + 12
                        - (trailRegion.width() - zoomRegion.width());
                zoomRegion.bottom -= 2 * DEBUG_LINE_WIDTH + 12
                        - (trailRegion.height() - zoomRegion.height());
            }
            // These shift the rect without resizing it, keeping a 13 px (7+6) margin. Bottom and
            // right run last, so they win when both sides cannot fit.
            if (zoomRegion.left < trailRegion.left + DEBUG_LINE_WIDTH + 6) {
                zoomRegion.right += trailRegion.left - zoomRegion.left + DEBUG_LINE_WIDTH + 6;
                zoomRegion.left += trailRegion.left - zoomRegion.left + DEBUG_LINE_WIDTH + 6;
            }
            if (zoomRegion.top < trailRegion.top + DEBUG_LINE_WIDTH + 6) {
                zoomRegion.bottom += trailRegion.top - zoomRegion.top + DEBUG_LINE_WIDTH + 6;
                zoomRegion.top += trailRegion.top - zoomRegion.top + DEBUG_LINE_WIDTH + 6;
            }
            if (zoomRegion.bottom > trailRegion.bottom - DEBUG_LINE_WIDTH - 6) {
                zoomRegion.top -= zoomRegion.bottom - trailRegion.bottom + DEBUG_LINE_WIDTH + 6;
                zoomRegion.bottom -= zoomRegion.bottom - trailRegion.bottom + DEBUG_LINE_WIDTH + 6;
            }
            if (zoomRegion.right > trailRegion.right - DEBUG_LINE_WIDTH - 6) {
                zoomRegion.left -= zoomRegion.right - trailRegion.right + DEBUG_LINE_WIDTH + 6;
                zoomRegion.right -= zoomRegion.right - trailRegion.right + DEBUG_LINE_WIDTH + 6;
            }

            // Show the full screen
            this.drawFrame(trailRegion, DEBUG_LINE_WIDTH, Color.BLACK);
            this.drawFrame(zoomRegion, 0, Color.YELLOW);
        }
        this.magnifier.flush();

        // Each call restarts the 5 s delay for message 3.
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, 5000);
    }

    /**
     * Maps key presses to zoom and pan actions.
     * @param keyCode of the keydown event
     * @return whether the keyevent was handled by the zoom controls
     */
    public final boolean handleKeyEvent(final int keyCode) {
        // Get current zoom level
        int current = 0;
        // Finds the step nearest this.scale using midpoints. Scale 1.6 is below (1.5+1.75)/2 =
        // 1.625, so current is 2. Anything from 9 up gives the last index.
        while (current < ScreenMagnifier.SCALE_STEPS.length - 1) {
            float averageSurrounding = (ScreenMagnifier.SCALE_STEPS[current]
                    + ScreenMagnifier.SCALE_STEPS[current + 1]) / 2f;
            if (this.scale < averageSurrounding) {
                break;
            }
            current++;
        }

        // Live center from the controller; it reads 0 if the controller throws.
        float centerX = this.magnifier.getCenterX();
        float centerY = this.magnifier.getCenterY();

        final Region region = this.magnifier.getRegion();
        // With an unreadable region, even zoom keys are reported unhandled.
        if (region == null) {
            return false;
        }
        // Display bounds moved to the origin
        Rect displayRect = region.getBounds();
        displayRect.right = displayRect.left + displayRect.right;
        displayRect.left = 0;
        displayRect.bottom = displayRect.top + displayRect.bottom;
        displayRect.top = 0;

        String analyticsAction = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                this.magnifying = !this.magnifying;

                // The flag has already flipped, so showFrame draws the outline and clamps the
                // stored center that the next toggle restores.
                if (this.magnifying) {
                    // Return to 100% and outline the area that was magnified
                    this.showFrame(ScreenMagnifier.SCALE_STEPS[0], this.centerX, this.centerY);
                    this.magnifier.setScaleAndCenter(
                            ScreenMagnifier.SCALE_STEPS[0],
                            displayRect.centerX(),
                            displayRect.centerY());
                    analyticsAction = "MagnifyOff";
                } else {
                    this.showFrame(this.scale, this.centerX, this.centerY);
                    this.magnifier.setScaleAndCenter(this.scale, this.centerX, this.centerY);
                    analyticsAction = "MagnifyOn";
                }
                AnalyticsCounter.countBackgroundEvent(analyticsAction);
                break;

            // At step 0 nothing changes, but the key is still reported handled.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (current > 0) {
                    this.scale = ScreenMagnifier.SCALE_STEPS[current - 1];
                    // While outlining, the display stays at 100% and only the outline size
                    // changes; the new scale is persisted in both modes.
                    if (this.magnifying) {
                        this.showFrame(this.scale, this.centerX, this.centerY);
                        this.magnifier.setScaleAndCenter(
                                ScreenMagnifier.SCALE_STEPS[0], this.centerX, this.centerY);
                    } else {
                        // Uses the controller's live center rather than the stored one.
                        this.showFrame(
                                ScreenMagnifier.SCALE_STEPS[current - 1], centerX, centerY);
                        this.magnifier.setScaleAndCenter(
                                this.scale, centerX, centerY);
                        AnalyticsCounter.countBackgroundEvent("ZoomOut");
                        AnalyticsCounter.countBackgroundEvent("ZoomLevel" + (current - 1));
                    }
                    PlatformSettings.setMagnificationScale(service.getContentResolver(), this.scale);
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                // At the last step (10x) nothing changes, but the key is still consumed.
                if (current < ScreenMagnifier.SCALE_STEPS.length - 1) {
                    this.scale = ScreenMagnifier.SCALE_STEPS[current + 1];
                    if (this.magnifying) {
                        this.showFrame(this.scale, this.centerX, this.centerY);
                        this.magnifier.setScaleAndCenter(
                                ScreenMagnifier.SCALE_STEPS[0], this.centerX, this.centerY);
                    } else {
                        // Zooming in from 100% starts at the display center rather than the
                        // controller's center.
                        if (current == 0) {
                            // Start zoom from the center
                            centerX = displayRect.centerX();
                            centerY = displayRect.centerY();
                        }
                        this.showFrame(this.scale, centerX, centerY);
                        this.magnifier.setScaleAndCenter(this.scale, centerX, centerY);
                        AnalyticsCounter.countBackgroundEvent("ZoomIn");
                        AnalyticsCounter.countBackgroundEvent("ZoomLevel" + (current + 1));
                    }
                    PlatformSettings.setMagnificationScale(service.getContentResolver(), this.scale);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // At step 0 the D-pad keys change nothing but still return true.
                if (current > 0) {
                    if (this.magnifying) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                // Each press pans half a magnified viewport. For a 1080 px high
                                // display at 2x, that is 270 px.
                                this.centerY -= displayRect.height() * 0.5f / this.scale;
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                this.centerY += displayRect.height() * 0.5f / this.scale;
                                break;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                this.centerX -= displayRect.width() * 0.5f / this.scale;
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                this.centerX += displayRect.width() * 0.5f / this.scale;
                                break;
                            default:
                                break;
                        }
                        this.showFrame(
                                ScreenMagnifier.SCALE_STEPS[0], this.centerX, this.centerY);
                        this.magnifier.setScaleAndCenter(
                                ScreenMagnifier.SCALE_STEPS[0], this.centerX, this.centerY);
                    } else {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                // These start from the controller's live center and store the
                                // result in the fields.
                                this.centerY = centerY - displayRect.height() * 0.5f / this.scale;
                                analyticsAction = "PanUp";
                                AnalyticsCounter.countBackgroundEvent(analyticsAction);
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                this.centerY = centerY
                                        + displayRect.height() * 0.5f / this.scale;
                                analyticsAction = "PanDown";
                                AnalyticsCounter.countBackgroundEvent(analyticsAction);
                                break;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                this.centerX = centerX - displayRect.width() * 0.5f / this.scale;
                                analyticsAction = "PanLeft";
                                AnalyticsCounter.countBackgroundEvent(analyticsAction);
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                this.centerX = centerX
                                        + displayRect.width() * 0.5f / this.scale;
                                analyticsAction = "PanRight";
                                AnalyticsCounter.countBackgroundEvent(analyticsAction);
                                break;
                            default:
                                break;
                        }
                        // Uses SCALE_STEPS[current], so a scale that lies between steps snaps to
                        // the nearest one here.
                        this.showFrame(ScreenMagnifier.SCALE_STEPS[current], this.centerX, this.centerY);
                        this.magnifier.setScaleAndCenter(
                                ScreenMagnifier.SCALE_STEPS[current], this.centerX, this.centerY);
                    }
                }
                break;

            default:
                // Key not handled
                return false;
        }

        return true;
    }

    /**
     * Detect if the same key is held or repeated.
     * @param keyCode of the keydown event
     * @param window number of earlier keystrokes to check
     * @return whether those keystrokes all had the same key code
     */
    @VisibleForTesting
    public final boolean isRepeatingKey(final int keyCode, final int window) {
        // size-2 skips the newest entry. The loop visits up to window entries before it, e.g. size
        // 5 with window 3 checks indices 3, 2 and 1. An empty history, one entry or window 0 gives
        // true.
        int lastIdx = Math.max(this.keyHistory.size() - 2, -1);
        int firstIdx = Math.max(lastIdx - window, -1);

        for (int i = lastIdx; i > firstIdx; i--) {
            // Pair.second is an Integer; comparing it with the int unboxes it, so values are
            // compared, not references.
            if (this.keyHistory.get(i).second != keyCode) {
                return false;
            }
        }

        return true;
    }

    @WorkerThread
    public final void setCallbackEnabled(final boolean value) {
        final NavigationCursor manager = this.navigationManager;
        // Enabling clears pending messages 1 to 4 and schedules message 1 after 200 ms. Disabling
        // leaves pending messages and started as they are.
        if (value) {
            manager.listeners.add(this);
            // Message codes are handled by FollowFocusHandler
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler.removeMessages(4);

            handler.sendEmptyMessageDelayed(1, 200);
            this.started = true;
            idleCount = 0;
        } else {
            manager.listeners.remove(this);
        }
        final MagnificationWrapper magnifier = this.magnifier;
        synchronized (magnifier) {
            try {
                // A null callbackMethod or a failed invoke is caught and logged, and
                // callbackEnabled still takes the new value.
                magnifier.callbackMethod.invoke(magnifier.controller, value);
            } catch (Exception e) {
                Log.w("ScreenMagnifierController", "setMagnificationCallbackEnabled " + e);
            }
        }
        this.callbackEnabled = value;
    }

    public final void setExploreMode(final boolean state) {
        this.exploreMode = state;

        host.soundAlertPlayer.announceForced(
                state ? 28 : 27, true);
        AnalyticsCounter.countBackgroundEvent(state ? "ExploreModeOn" : "ExploreModeOff");
    }

    @Override
    @WorkerThread
    public final void onCurrentControlChanged(
            @Nullable final AccessibilityControl control,
            final boolean boundsChanged) {
        final Handler handler = this.handler;
        // Skipped while message 1 is pending; otherwise message 2 fires 200 ms after the latest
        // change.
        if (!handler.hasMessages(1)) {
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 200);
        }
    }

    @Override
    @WorkerThread
    public final void onNavigationCompleted(
            @NonNull final NavigationCursor.NavigationUnit unit,
            @NonNull final NavigationCursor.NavigationDirection granularity,
            final boolean wrapped) {
        // Unused
    }
}
