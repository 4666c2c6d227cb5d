/*
 * Shows an empty RelativeLayout in a translucent accessibility overlay window that takes no focus
 * and no touches. show() sizes the window to the real display size and adds it once, guarded by
 * added. It then posts an OffsetUpdater to the main-looper handler 100 ms later. The updater
 * shifts the window by the on-screen position the layout actually landed at, so its top-left meets
 * the screen origin. The updater reads layout, layoutParams and windowManager straight from this
 * object, so those fields are shared state between the two classes.
 */
package overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;

/**
 * A class that shows an empty overlay view across the full display.
 */
public class FullscreenOverlay {
  /**
   * Holds null when the reflective lookup in the static block fails.
   */
  public static final Field privateFlagsField;
  public final @NonNull ViewGroup layout;
  public final @NonNull WindowManager windowManager;
  public final @NonNull WindowManager.LayoutParams layoutParams;
  public final @NonNull Context context;
  public final @NonNull Handler handler;
  public boolean added;

  static {
    // getField finds only a public field. On failure the error is logged and field stays null.
    Field field = null;
    try {
      field = WindowManager.LayoutParams.class.getField("privateFlags");
    } catch (ReflectiveOperationException exception) {
      Log.e("FullscreenAccessibilityOverlay", "Failed to get privateFlags field: " + exception);
    }
    privateFlagsField = field;
  }

  @SuppressWarnings("deprecation")
  public FullscreenOverlay(@NonNull Context context) {
    ViewGroup layout = new RelativeLayout(context);
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    this.layout = layout;
    this.windowManager = windowManager;
    this.context = context;
    this.handler = new Handler(Looper.getMainLooper());

    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    // Windows of this type can only be added through an accessibility service's context.
    layoutParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
    layoutParams.format = PixelFormat.TRANSLUCENT;
    // NOT_TOUCHABLE lets touches pass through to the windows below. LAYOUT_NO_LIMITS lets the
    // window extend past the screen's decoration areas.
    layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                          | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                          | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

    // Specify the view position
    layoutParams.x = 0;
    layoutParams.y = 0;

    int orientation = context.getResources().getConfiguration().orientation;
    this.layoutParams = layoutParams;

    added = false;
  }

  @SuppressWarnings("deprecation")
  public void show() {
    // Adding the same view to the WindowManager twice throws, so repeated calls return early.
    if (added) {
      return;
    }
    final WindowManager windowManager = this.windowManager;
    Display defaultDisplay = windowManager.getDefaultDisplay();
    Point point = new Point();
    // getRealSize includes system decoration areas, so the overlay covers the whole physical
    // display.
    defaultDisplay.getRealSize(point);
    int orientation = context.getResources().getConfiguration().orientation;

    // Size the overlay to the real display size.
    WindowManager.LayoutParams layoutParams = this.layoutParams;
    layoutParams.height = point.y;
    layoutParams.width = point.x;
    windowManager.addView(layout, layoutParams);
    added = true;
    // The delay lets the window be laid out before OffsetUpdater measures where it actually sits.
    handler.postDelayed(new OffsetUpdater(this), 100L);
  }
}
