/*
 * Holds a progress value and its maximum for a content-progress state, and formats them as a
 * whole-number percentage string.
 */
package amazon.fluid.widget;

import android.util.Log;

public final class ContentProgressState extends PresenterState {

  /**
   * How far the content has got, out of max.
   */
  public int progress;
  public float max;

  public String formatPercent() {
    if (max > 0.0f) {
      // Truncates rather than rounds. For example, progress 1 and max 3 gives 33.33, which is
      // returned as "33". A max of zero, a negative max or NaN takes the null branch.
      return String.format("%d", (int) (progress / max * 100.0f));
    } else {
      Log.e("amazon.fluid.widget.o", "Cannot resolve progress to a value for the content progress state (progress=" + progress + ", max=" + max + ")");
      return null;
    }
  }
}
