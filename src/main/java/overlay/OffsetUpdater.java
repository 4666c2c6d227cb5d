/*
 * Corrects the overlay window's position once it is laid out, by subtracting the layout's measured
 * on-screen offset from the window coordinates.
 */
package overlay;

import android.view.View;
import android.view.WindowManager;

public final class OffsetUpdater implements Runnable {
  @Override
  public void run() {
    int[] location = new int[2];
    FullscreenOverlay overlay = this.owner;
    View layout = overlay.layout;
    layout.getLocationOnScreen(location);
    WindowManager.LayoutParams layoutParams = overlay.layoutParams;
    // If the layout landed at (0, 63) below a status bar, y goes from 0 to -63, which moves the
    // window up so the layout starts at the screen top.
    layoutParams.x -= location[0];
    layoutParams.y -= location[1];
    overlay.windowManager.updateViewLayout(layout, layoutParams);
  }


  public final FullscreenOverlay owner;

  public OffsetUpdater(FullscreenOverlay owner) {
    super();
    this.owner = owner;
  }
}
