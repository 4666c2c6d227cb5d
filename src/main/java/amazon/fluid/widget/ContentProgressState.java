package amazon.fluid.widget;

import android.util.Log;

public final class ContentProgressState extends PresenterState {

  /**
   * Whenever max is not positive, this logs an error and returns null.
   */
  public static String formatPercent() {
    float max = 0;
    if (max > 0.0f) {
      return String.format("%d", (int) (max / max * 100.0f));
    } else {
      Log.e("amazon.fluid.widget.o", "Cannot resolve progress to a value for the content progress state (progress=0, max=0.0)");
      return null;
    }
  }
}
