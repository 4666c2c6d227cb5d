package braille2;

import android.view.ViewTreeObserver;

/**
 * Forwards global layout changes to the overlay's handler.
 */
public final class OverlayLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final TouchOverlay overlay;

    public OverlayLayoutListener(TouchOverlay overlay) {
        this.overlay = overlay;
    }

    // Notifies the overlay's handler of a layout change.
    @Override
    public final void onGlobalLayout() {
        // Posts what 1 so the overlay handles the change outside the layout callback.
        overlay.handler.sendEmptyMessage(1);
    }

}
