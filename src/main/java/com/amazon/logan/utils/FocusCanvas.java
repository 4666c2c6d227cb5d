/*
 * Draws a three-band focus outline around bounds: a secondary-colored frame, a primary frame
 * outside it, and another secondary frame outside that, all as square-capped strokes. setScale
 * sets the stroke widths, and the two color setters set the paints. Each setter empties bounds, so
 * onDraw draws nothing until bounds is filled in again.
 */
package com.amazon.logan.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import app.dialogs.BuildUtils;

import java.util.Objects;

public class FocusCanvas extends View {
	public static final boolean debug = BuildUtils.isDevBuild;

	@NonNull
	public final Rect insetRect = new Rect();

	@NonNull
	public final Path path = new Path();

	@NonNull
	public final Paint primaryPaint;

	@NonNull
	public final Paint secondaryPaint;

	public int primaryWidth;

	public int secondaryWidth;

	@NonNull
	public final Rect bounds = new Rect();

	public FocusCanvas (final Context context, final AttributeSet attrs) {
		super(context, attrs);

		primaryPaint = new Paint();
		secondaryPaint = new Paint();

		primaryPaint.setStrokeCap(Paint.Cap.SQUARE);
		secondaryPaint.setStrokeCap(Paint.Cap.SQUARE);

		primaryPaint.setStyle(Paint.Style.STROKE);
		secondaryPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Grows rect outward by value on all four sides, changing it in place; a negative value
	 * shrinks it instead.
	 */
	public static void expand (final int value, @NonNull final Rect rect) {
		rect.set(rect.left - value, rect.top - value, rect.right + value, rect.bottom + value);
	}

	/**
	 * Draw the outline of the given rectangle with the provided paint.
	 */
	@VisibleForTesting
	public final void drawFrame (@NonNull final Canvas canvas, @NonNull final Rect frame, @NonNull final Paint paint) {
		if (debug) {
			Objects.toString(frame);
		}

		path.reset();
		path.moveTo(frame.left, frame.top);
		// Rect right and bottom are exclusive, so the last pixel column and row are right - 1 and
		// bottom - 1.
		path.lineTo(frame.right - 1, frame.top);
		path.lineTo(frame.right - 1, frame.bottom - 1);
		path.lineTo(frame.left, frame.bottom - 1);
		path.lineTo(frame.left, frame.top);
		canvas.drawPath(path, paint);
	}

	@Override
	public final void onDraw (@NonNull final Canvas canvas) {
		super.onDraw(canvas);

		if (debug) {
			Objects.toString(bounds);
		}

		if (bounds.isEmpty()) {
			return;
		}

		// Works on a copy so bounds stays unchanged across draws. Example at scale 1 (primary 9,
		// secondary 3): the rect grows by 12, then 2 for the inner frame, then 6 and 6 more. The
		// three frames' paths therefore sit 14, 20 and 26 pixels outside bounds.
		insetRect.set(bounds);

		// First expand the inset rect by the combined width of both frames
		expand(primaryWidth + secondaryWidth, insetRect);

		// First draw a secondary colored frame
		expand((secondaryWidth / 2) + 1, insetRect);
		drawFrame(canvas, insetRect, secondaryPaint);

		// Then draw a primary colored frame
		expand((primaryWidth / 2) + (secondaryWidth / 2) + 1, insetRect);
		drawFrame(canvas, insetRect, primaryPaint);

		// Then draw another secondary colored frame
		expand((primaryWidth / 2) + (secondaryWidth / 2) + 1, insetRect);
		drawFrame(canvas, insetRect, secondaryPaint);
	}

	public void setPrimaryColor (final int color) {
		primaryPaint.setColor(color);
		bounds.setEmpty();
	}

	public void setScale (final float scale) {
		// Casting truncates before the odd bump. Example: scale 2 gives 18 and 6, bumped to 19 and
		// 7. Scale 1 gives 9 and 3, already odd. Scale 0.5 gives 4 and 1, then 5 and 1.
		primaryWidth = (int) (9 * scale);
		secondaryWidth = (int) (3 * scale);

		// Guarantee that the primary and secondary width is odd so we don't have any scaling artifacts
		primaryWidth = primaryWidth + (primaryWidth % 2 == 0 ? 1 : 0);
		secondaryWidth = secondaryWidth + (secondaryWidth % 2 == 0 ? 1 : 0);

		primaryPaint.setStrokeWidth(primaryWidth);
		secondaryPaint.setStrokeWidth(secondaryWidth);

		bounds.setEmpty();
	}

	public void setSecondaryColor (final int color) {
		secondaryPaint.setColor(color);
		bounds.setEmpty();
	}
}
