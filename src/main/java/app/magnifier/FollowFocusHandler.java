/*
 * Message callback that drives magnification through one shared ScreenMagnifier. Message 1 applies
 * the system magnification-scale setting and centers on the magnified region, retrying later while
 * that region is missing. Message 2 moves the view onto the focused control. Message 3 clears the
 * overlay's shapes and resets the scale. Message 4 toggles explore mode. Every case reads and
 * writes state on the controller, such as scale, center, the started and magnifying flags, and
 * idleCount, so the cases depend on one another through it.
 */
package app.magnifier;

import android.content.ContentResolver;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import app.dialogs.AnalyticsCounter;

import accessibility.controls.AccessibilityControl;

/**
 * Handler callback for magnification messages
 */
public final class FollowFocusHandler implements Handler.Callback {

    public final ScreenMagnifier controller;

    /**
     * Creates a new callback handler for magnification operations
     * @param controller The controller
     */
    public FollowFocusHandler(ScreenMagnifier controller) {
        this.controller = controller;
    }

    @Override
    public final boolean handleMessage(Message message) {
        final ScreenMagnifier controller = this.controller;

        switch (message.what) {
            case 1: {
                // Check whether the region to magnify is valid
                final Region magnifiedRegion = controller.magnifier.getRegion();

                // When the region is null or empty, the message is posted again with a delay of
                // 200 ms times idleCount: 200 ms, then 400 ms, and so on. It stops once idleCount
                // reaches 35, after 34 retries with a last delay of 6800 ms. Nothing here resets
                // idleCount.
                if (magnifiedRegion != null && !magnifiedRegion.isEmpty()) { // Valid
                    final ContentResolver contentResolver = controller.service.getContentResolver();

                    final String content = Settings.Secure.getString(
                            contentResolver, "accessibility_display_magnification_scale");
                    // When the secure setting is absent, a 1.5x scale is used.
                    final float scale = Float.parseFloat(content == null ? "1.50" : content);

                    // Scales below 1 are clamped so the view is never zoomed out; for example, 0.8
                    // becomes 1.
                    controller.scale = scale < 1 ? 1 : scale;

                    final Rect bounds = magnifiedRegion.getBounds();
                    controller.showFrame(controller.scale, bounds.centerX(), bounds.centerY());
                    controller.magnifier.setScaleAndCenter(controller.scale, bounds.centerX(), bounds.centerY());
                } else { // Not valid
                    // Retry later with a growing delay
                    if (++controller.idleCount < 35)
                        controller.handler.sendEmptyMessageDelayed(
                                1, 200L * controller.idleCount);
                }
                break;
            }

            case 2: {
                // Focus following acts only on the navigation manager's current control; with
                // none, nothing happens.
                final AccessibilityControl activeControl = controller.navigationManager.currentControl;

                // Check if control exists first
                if (activeControl != null) {
                    // Refreshing first makes the id and bounds read below describe the node's
                    // current state.
                    activeControl.refresh(); // Refresh the node info

                    // While started is set, focus landing on button1 or button2 returns early and
                    // leaves started true. The first other control clears it, so these dialog
                    // buttons are ignored only until focus moves elsewhere.
                    if (controller.started) {
                        // Ignore dialog buttons while started
                        if (TextUtils.equals(activeControl.getViewIdResourceName(), "android:id/button2") ||
                                TextUtils.equals(activeControl.getViewIdResourceName(), "android:id/button1")) return false;

                        controller.started = false;
                    }

                    // Use the first scale step while magnifying, otherwise the current scale
                    float magnificationScale;

                    if (controller.magnifying)
                        magnificationScale = ScreenMagnifier.SCALE_STEPS[0];
                    else
                        magnificationScale = controller.scale;

                    final float originalCenterX = controller.magnifier.getCenterX();
                    final float originalCenterY = controller.magnifier.getCenterY();
                    final Rect frameRegion = new Rect();
                    final Region magnifiedRegion = controller.magnifier.getRegion();

                    if (magnifiedRegion != null) {
                        magnifiedRegion.getBounds(frameRegion);

                        final Rect bound = new Rect();
                        activeControl.getBoundsInScreen(bound);

                        // The old center scaled by magnificationScale, shifted by the control's
                        // center less half the frame width, is divided by controller.scale. For
                        // example, with center 540, both scales 2, control center 800 and frame
                        // width 1080: (1080 + 800 - 540) / 2 = 670.
                        controller.centerX = (originalCenterX * magnificationScale + bound.centerX() -
                                frameRegion.width() / 2f) / controller.scale;
                        controller.centerY = (originalCenterY * magnificationScale + bound.centerY() -
                                frameRegion.height() / 2f) / controller.scale;

                        // Check if the element to be magnified is wide.
                        // If true, then we need to scroll the viewport horizontally
                        if (bound.width() > 3 * bound.height()) {
                            // Check to see if the new region is going to magnify all the
                            // content of the view or not
                            if (controller.magnifying) {
                                // Make sure there's still something to see
                                if (bound.width() * controller.scale > frameRegion.width())
                                    controller.centerX = bound.left + frameRegion.width() / controller.scale / 2;
                            } else if (bound.width() > frameRegion.width())
                                controller.centerX = (bound.left + originalCenterX * magnificationScale -
                                        frameRegion.width() / 2f) / magnificationScale +
                                        frameRegion.width() / magnificationScale / 2f;
                        }
                        // centerX may already have been replaced for wide controls (width over
                        // three times height, e.g. 900x200). While magnifying, if the scaled
                        // control is wider than the frame, the center is pinned so the visible
                        // window of width frameWidth/scale starts at the control's left edge.
                        controller.showFrame(magnificationScale, controller.centerX, controller.centerY);
                        controller.magnifier.setScaleAndCenter(magnificationScale, controller.centerX, controller.centerY);

                        // The event is counted only when a region existed and the view was
                        // actually recentered.
                        AnalyticsCounter.countBackgroundEvent("FollowFocus");
                    }
                }
                break;
            }

            case 3: {
                // The magnifier lock is taken before the overlay lock. drawObjects is guarded by
                // the overlay, whose draw() holds the same lock, so clearing here cannot race a
                // draw in progress.
                synchronized (controller.magnifier) {
                    final FullscreenOverlay overlay = controller.magnifier.eventQueue;
                    synchronized (overlay) {
                        overlay.drawObjects.clear();
                    }
                }

                // Flushing after the clear lets the emptied shape list take effect on the overlay.
                controller.magnifier.flush();

                // While magnifying, the scale drops to 1 at the stored center. Otherwise the
                // current center is kept, and the scale becomes controller.scale only when
                // callbackEnabled is set, else 1.
                if (controller.magnifying)
                    controller.magnifier.setScaleAndCenter(1, controller.centerX, controller.centerY);
                else { // Keep the current center
                    final float centerX = controller.magnifier.getCenterX();
                    final float centerY = controller.magnifier.getCenterY();

                    controller.magnifier.setScaleAndCenter(controller.callbackEnabled ?
                            controller.scale : 1, centerX, centerY);
                }
                break;
            }

            case 4: {
                controller.setExploreMode(!controller.exploreMode);
                break;
            }
        }

        // Every path returns false, so the Handler's own handleMessage still runs after this
        // callback.
        return false;
    }
}
