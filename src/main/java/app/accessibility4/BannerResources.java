/*
 * Bundles a context with a preference store and an overlay window built on the calling thread's
 * looper. Callers fill in and update the view, the window layout parameters and the shown flag
 * themselves.
 */
package app.accessibility4;

import android.content.Context;
import android.view.View;

public final class BannerResources {
  public boolean shown;

  @androidx.annotation.Nullable()
  public android.view.WindowManager.LayoutParams layoutParams;

  @androidx.annotation.Nullable()
  public View view;

  @androidx.annotation.NonNull()
  public final Context context;

  @androidx.annotation.NonNull()
  public final com.amazon.logan.provider.PreferenceSettings prefs;

  @androidx.annotation.NonNull()
  public final OverlayWindow overlay;

  public BannerResources(@androidx.annotation.NonNull()
  Context context) {
    this.context = context;
    // Both helpers get the constructing thread's looper. OverlayWindow falls back to the main
    // looper if that thread has none.
    prefs = new com.amazon.logan.provider.PreferenceSettings(context, android.os.Looper.myLooper());
    overlay = new OverlayWindow(context, android.os.Looper.myLooper());
  }
}
