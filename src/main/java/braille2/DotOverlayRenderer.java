/*
 * Paints a dimmed overlay with a numbered rounded square at each dot position onto the surface of
 * a SurfaceHolder. The nested callback sets surfaceReady when the surface is created, drawing once
 * right away, and clears it when the surface is destroyed; draw returns early while it is false.
 * Callers set dotPositions and rotation, then call draw again to repaint.
 */
package braille2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

public final class DotOverlayRenderer {
    public int rotation;
    /**
     * Each row holds an x, y center; row i is labelled i + 1.
     */
    public float[][] dotPositions;
    @NonNull
    public final SurfaceCallback callback;
    @NonNull
    public final Paint paint;
    @NonNull
    public final SurfaceHolder holder;
    /**
     * Side of each square in pixels, 15 per unit of dotSizeFactor.
     */
    public int dotSize = 15;
    public boolean surfaceReady = false;

    public DotOverlayRenderer(@NonNull SurfaceHolder surfaceHolder, int dotSizeFactor, boolean tabletop, int orientation) {
        this.holder = surfaceHolder;
        surfaceHolder.setFormat(-3);
        this.callback = new SurfaceCallback();
        surfaceHolder.addCallback(this.callback);
        Paint dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeWidth(3.0f);
        dotPaint.setTextSize(48.0f);
        dotPaint.setColor(-1);
        this.paint = dotPaint;
        this.dotSize = dotSizeFactor * 15;
        this.updateRotation(orientation, tabletop);
    }

    public final void draw() {
        if (!this.surfaceReady) {
            return;
        }
        SurfaceHolder surfaceHolder = this.holder;
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas == null) {
            return;
        }
        // Clearing first keeps repeated draws from stacking the translucent black fill into a
        // darker screen.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawARGB(100, 0, 0, 0);
        if (dotPositions != null) {
            for (int i = 0; i < dotPositions.length; i++) {
                float dotX = dotPositions[i][0];
                float dotY = dotPositions[i][1];
                canvas.save();
                // Each square and label turns about its own center, so the centers stay put and
                // only the markers rotate.
                canvas.rotate(rotation, dotX, dotY);
                // Half sizes use integer division: dotSize 45 gives 22, so the square is 44 pixels
                // wide.
                RectF rectF = new RectF(dotX - (float) (this.dotSize / 2), dotY - (float) (this.dotSize / 2), dotX + ((float) (this.dotSize / 2)), dotY + ((float) (this.dotSize / 2)));
                canvas.drawRoundRect(rectF, 20.0f, 20.0f, this.paint);
                // The number sits one dotSize above the center, shifted left by a quarter of the
                // text size.
                canvas.drawText(Integer.toString(i + 1), dotX - (this.paint.getTextSize() / 4.0f), dotY - ((float) this.dotSize), this.paint);
                canvas.restore();
            }
        }
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * An unknown orientation keeps the previous rotation. Outside tabletop mode 90 is added, so
     * orientation 1 then gives 0.
     */
    public final void updateRotation(int orientation, boolean tabletop) {
        // Example: orientation 9 outside tabletop gives 90 + 90 = 180, and orientation 0 in
        // tabletop gives 180. The value is only stored; draw must run again to show it.
        switch (orientation) {
            case 0:
                this.rotation = 180;
                break;
            case 1:
                this.rotation = -90;
                break;
            case 8:
                this.rotation = 0;
                break;
            case 9:
                this.rotation = 90;
                break;
        }
        if (!tabletop) {
            this.rotation += 90;
        }
    }

    public final class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public final void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        SurfaceCallback() {
        }

        @Override
        public final void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
            DotOverlayRenderer.this.surfaceReady = true;
            DotOverlayRenderer.this.draw();
        }

        @Override
        public final void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
            DotOverlayRenderer.this.surfaceReady = false;
        }
    }
}
