/*
 * Turns the platform SeekBar on its side. Measurement and size changes reach the base class with
 * width and height swapped, onDraw rotates the canvas so the horizontal base drawing runs bottom
 * to top, and touch and D-pad input map vertical movement to progress. Each draw and each progress
 * change moves the background hotspot to the thumb, and inDraw blocks invalidation during onDraw's
 * own updates.
 */
package amazon.fluid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The vertical seekbar.
 */
public class VerticalSeekBar extends SeekBar {

  public boolean inDraw;

  public VerticalSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs, android.R.attr.seekBarStyle);
  }

  /**
   * Sets a hotspot band as wide as the view and width tall, centred on the thumb; it uses the
   * horizontal paddings because the drawing is rotated. Example: height 200, no padding, max 100
   * and progress 25 give position 200 - 50 = 150.
   */
  public final void updateHotspot() {
    final int width = getWidth();
    final int height = getHeight();

    final float hotspotSize = width / 2f;

    final int paddingRight = getPaddingRight();
    final int paddingLeft = getPaddingLeft();
    final float seekSize = height - (paddingLeft + paddingRight);

    final Drawable background = this.getBackground();

    if (background != null) {
      final float position =
          (seekSize) - this.getProgress() / (float) this.getMax() * seekSize + paddingRight;
      background.setHotspotBounds(0,
                                  (int) (position - hotspotSize),
                                  width,
                                  (int) (position + hotspotSize));
    }
  }

  @Override
  public final void invalidateDrawable(Drawable drawable) {
    // Invalidation is suppressed while onDraw adjusts the size and hotspot.
    if (!this.inDraw) {
      super.invalidateDrawable(drawable);
    }
  }

  @Override
  public final void onDraw(final Canvas canvas) {
    final int width = VerticalSeekBar.this.getWidth();
    final int height = VerticalSeekBar.this.getHeight();

    this.inDraw = true;
    try {
      VerticalSeekBar.this.onSizeChanged(width, height, width, height);
      VerticalSeekBar.this.updateHotspot();
    } finally {
      this.inDraw = false;
    }

    // After rotate(-90) and translate(-height, 0), a base point (x, y) lands at screen (y, height
    // - x), so base x = 0 is the bottom edge.
    canvas.rotate(-90);
    canvas.translate(-height, 0);
    super.onDraw(canvas);
  }

  @Override
  public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
    final int currentProgress = this.getProgress();
    final boolean upKey = (keyCode == KeyEvent.KEYCODE_DPAD_UP);
    final boolean downKey = (keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
    if (!this.isEnabled() ||
        (downKey && currentProgress == 0) ||
        (upKey && currentProgress == this.getMax()) ||
        (!upKey && !downKey)) {
      return false;
    }

    final int numActions = 10;
    // Each step is a tenth of max. With max 100 and progress 95, up passes 105, which ProgressBar
    // bounds to max. With max below 10 the step is 0, but the key is still consumed.
    int increment = this.getMax() / numActions;
    if (downKey) {
      increment *= -1;
    }

    final int newProgress = currentProgress + increment;
    this.setProgress(newProgress);
    return true;
  }

  @Override
  public final synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // The base class measures a horizontal bar whose length is this view's height, and the result
    // is then swapped back.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    this.setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
  }

  @Override
  public final void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
    super.onSizeChanged(h, w, oldH, oldW);
  }

  @Override
  public final boolean onTouchEvent(final MotionEvent event) {
    if (!this.isEnabled()) {
      return false;
    }
    switch (event.getAction()) {
      case MotionEvent.ACTION_MOVE:
        break;

      case MotionEvent.ACTION_DOWN:
        this.setPressed(true);
        break;

      case MotionEvent.ACTION_UP:
        this.setPressed(false);
        return true;

      case MotionEvent.ACTION_CANCEL:
        this.setPressed(false);
        return true;

      default:
        return true;
    }
    // Only DOWN and MOVE reach here, and the top edge maps to max. Example: max 100, height 200
    // and y 50 give 100 - 25 = 75.
    this.setProgress(this.getMax() -
                     (int) (this.getMax() * event.getY() / this.getHeight()));
    return true;
  }

  @Override
  public synchronized void setProgress(final int progress) {
    // Every change, including key and touch input, refreshes the hotspot.
    super.setProgress(progress);
    this.updateHotspot();
  }
}
