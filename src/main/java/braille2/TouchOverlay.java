/*
 * Places a full-screen overlay window, holding the given SurfaceView inside a RelativeLayout,
 * through WindowManager and sends its touches to a BrailleTouchListener. After layout, relayout
 * measures where the window actually landed, shifts it up by that offset and keeps the result in
 * statusBarOffset. Configuration changes are posted as message 0 to a Handler, which rebuilds the
 * parameters for the new display size and reapplies that offset unless orientationLocked is set;
 * message 1 runs relayout.
 */
package braille2;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.LoganAccessibilityService;

import app.accessibility3.ConfigChangeReceiver;
import app.dialogs.BuildUtils;

public final class TouchOverlay implements ConfigChangeReceiver.ConfigListener, Handler.Callback {
    public interface OverlayListener {
    }

    public boolean layoutAdjusted = false;
    public boolean laidOut = false;
    public WindowManager.LayoutParams layoutParams;

    @NonNull
    public final OverlayLayoutListener layoutListener;

    @Nullable
    public OverlayListener listener;

    @Nullable
    public RelativeLayout overlayLayout;

    @Nullable
    public SurfaceView surfaceView;
    public int statusBarOffset;
    public boolean orientationLocked = false;

    @NonNull
    public final Handler handler;

    @Nullable
    public WindowManager windowManager;

    static {
        boolean debug = BuildUtils.isDevBuild;
    }

    public TouchOverlay(@NonNull LoganAccessibilityService context, @NonNull OverlayListener listener, @NonNull ConfigChangeReceiver configChangeReceiver, @NonNull WindowManager windowManager, @NonNull SurfaceView surfaceView) {
        this.listener = listener;
        this.windowManager = windowManager;
        this.overlayLayout = new RelativeLayout(context);
        this.surfaceView = surfaceView;
        this.overlayLayout.addView(surfaceView);
        configChangeReceiver.addListener(this);
        // Without an explicit looper the Handler binds to the constructing thread's looper, so
        // configuration updates run on that thread.
        this.handler = new Handler(this);
        this.overlayLayout.setOnTouchListener(new BrailleTouchListener(this));
        layoutParams = createLayoutParams();
        ViewTreeObserver viewTreeObserver = overlayLayout.getViewTreeObserver();
        this.layoutListener = new OverlayLayoutListener(this);
        // Registered before the window is added, so it is in place for the first layout pass.
        viewTreeObserver.addOnGlobalLayoutListener(this.layoutListener);
        this.windowManager.addView(overlayLayout, layoutParams);
    }

    @NonNull
    public final WindowManager.LayoutParams createLayoutParams() {
        // Width and height come from the display's real size, so the window spans the whole
        // physical screen in the current orientation. orientationLocked both picks the
        // screenOrientation value and adds flag 16; y stays 0 for callers to set.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = 2032;
        int i = layoutParams.flags |= 8;
        layoutParams.screenOrientation = this.orientationLocked ? -1 : 14;
        layoutParams.flags = i | 512;
        if (this.orientationLocked) {
            layoutParams.flags = layoutParams.flags | 16;
        }
        layoutParams.format = -3;
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        layoutParams.width = point.x;
        Point point2 = new Point();
        windowManager.getDefaultDisplay().getRealSize(point2);
        layoutParams.height = point2.y;
        return layoutParams;
    }

    public final void relayout() {
        // The listener is removed only on calls after the first, since layoutAdjusted is set at
        // the end.
        if (this.layoutAdjusted) {
            overlayLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        }
        overlayLayout.getMeasuredWidth();
        overlayLayout.getMeasuredHeight();
        int[] location = new int[2];
        overlayLayout.getLocationOnScreen(location);
        // Subtracts the window's current top on screen: a window drawn at y 63 with y 0 moves to
        // -63 so its top meets the screen top, and once aligned further calls subtract 0.
        layoutParams.y -= location[1];
        this.statusBarOffset = layoutParams.y;
        windowManager.updateViewLayout(overlayLayout, layoutParams);
        this.layoutAdjusted = true;
    }

    @Override
    public final synchronized boolean handleMessage(@NonNull Message message) {
        // Unknown codes return false, so the Handler's own handleMessage runs for them.
        boolean handled = true;
        int what = message.what;
        switch (what) {
            case 0:
                // A locked orientation keeps the old parameters; otherwise the rebuilt ones start
                // with y at 0, so the stored offset is put back before updating.
                if (!this.orientationLocked) {
                    layoutParams = createLayoutParams();
                    layoutParams.y = this.statusBarOffset;
                    windowManager.updateViewLayout(overlayLayout, layoutParams);
                }
                break;
            case 1:
                relayout();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration, int i) {
        // Only posts a message; the rebuild happens in handleMessage on the handler's thread.
        this.handler.sendEmptyMessage(0);
    }
}
