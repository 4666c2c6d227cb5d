/*
 * Converts a point on the magnified screen into the content coordinate shown at that spot,
 * changing the given Point in place. Scale and centre come from the service's magnification
 * controller, through MagnificationConfig on API 33 and later and through the older getters before
 * that. The screen size comes from the WindowManager. The point is left unchanged when no config
 * is available, when the scale is 1 or less, or when no screen size can be read.
 */
package app.dialogs;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.MagnificationConfig;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.amazon.logan.LoganAccessibilityService;

public final class MagnificationHelper {

    public static void adjustPointForMagnification(
            @NonNull final Point point, @NonNull final LoganAccessibilityService service) {
        final AccessibilityService.MagnificationController magnificationController =
                service.getMagnificationController();
        final int currentApiVersion = Build.VERSION.SDK_INT;
        final float scale;
        final int centerX;
        final int centerY;

        if (currentApiVersion >= Build.VERSION_CODES.TIRAMISU) {
            final MagnificationConfig magnificationConfig =
                    magnificationController.getMagnificationConfig();
            // A null config gives no scale or centre to work with, so the point is left as it is.
            if (magnificationConfig == null) {
                return;
            }
            scale = magnificationConfig.getScale();
            // Centre coordinates are truncated to whole pixels before they are used.
            centerX = (int) magnificationConfig.getCenterX();
            centerY = (int) magnificationConfig.getCenterY();
        } else {
            scale = magnificationController.getScale();
            centerX = (int) magnificationController.getCenterX();
            centerY = (int) magnificationController.getCenterY();
        }

        // At a scale of 1 or below the screen is not enlarged, so the point needs no change.
        if ((scale > 1)) {
            Point screenSize = null;
            final WindowManager windowManager =
                    (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                // On API 30 and later the maximum window bounds give the screen size; on earlier
                // versions the deprecated display metrics of the default display are used.
                if (currentApiVersion >= Build.VERSION_CODES.R) {
                    final Rect mBounds =
                            windowManager.getMaximumWindowMetrics().getBounds();
                    screenSize = new Point(mBounds.width(), mBounds.height());
                } else {
                    @SuppressWarnings("deprecation")
                    final Display display = windowManager.getDefaultDisplay();
                    if (display != null) {
                        @SuppressWarnings("deprecation")
                        final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
                        @SuppressWarnings("deprecation")
                        final Display defaultDisplay = display;
                        defaultDisplay.getMetrics(mDisplayMetrics);
                        screenSize = new Point(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                    }
                }
            }

            // Without a screen size the offset of the visible window can't be found, so the point
            // stays unchanged.
            if (screenSize == null) {
                return;
            }

            // Example: scale 2, screen 1080x1920, centre (540,960), point (100,200); point/scale
            // gives (50,100), the window's left and top are 540-270=270 and 960-480=480, so the
            // point becomes (320,580).
            final float focusedObjectAdjustX = (float) point.x / scale;
            final float focusedObjectAdjustY = (float) point.y / scale;
            final float magnificationWindowAdjustX = centerX - (screenSize.x / scale / 2);
            final float magnificationWindowAdjustY = centerY - (screenSize.y / scale / 2);

            // Both sums are truncated to int when they are stored back into the point.
            point.set(
                    (int) (focusedObjectAdjustX + magnificationWindowAdjustX),
                    (int) (focusedObjectAdjustY + magnificationWindowAdjustY));
        }
    }
}
