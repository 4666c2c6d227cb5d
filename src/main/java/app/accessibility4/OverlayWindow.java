/*
 * Pairs a context's window manager with a handler that overlay window work is posted to, such as
 * BannerTask adds. A null looper falls back to the main looper. debug follows the dev-build flag
 * and gates error logging.
 */
package app.accessibility4;

import app.dialogs.BuildUtils;

public final class OverlayWindow {
  public static final boolean debug = BuildUtils.isDevBuild;

  public final android.view.WindowManager windowManager;

  @androidx.annotation.NonNull()
  public final android.os.Handler handler;

  @androidx.annotation.AnyThread()
  public OverlayWindow(android.content.Context context, @androidx.annotation.Nullable()
  android.os.Looper looper) {
    windowManager = ((android.view.WindowManager) (context.getSystemService(android.content.Context.WINDOW_SERVICE)));
    final android.os.Looper nonNullLooper = (looper != null) ? looper : android.os.Looper.getMainLooper();
    handler = new android.os.Handler(nonNullLooper);
  }
}
