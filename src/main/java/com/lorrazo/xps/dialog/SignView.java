/*
 * Finger-drawing surface. Touches build a smoothed path that is drawn live over an offscreen
 * bitmap and painted into that bitmap when the finger lifts. The bitmap is created at the view's
 * size on the first draw, and saveBitmap writes it as a PNG. Only one stroke is live at a time;
 * earlier strokes survive only in the bitmap.
 */
package com.lorrazo.xps.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.XpsApp.AppHelper;

import java.io.FileOutputStream;

public final class SignView extends View {
	private Bitmap bitmap;
	private Canvas canvas;
	private Path path;
	private Paint bitmapPaint;
	private Paint strokePaint;
	private float lastX, lastY;

	final SignDialog owner;

	public SignView(SignDialog parent, Context context) {
		super(context);
		owner = parent;
		path = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		// The stroke width is 10dp converted to pixels for this context.
		strokePaint.setStrokeWidth(AppHelper.getInstance().dipToPx(context, 10));
	}

	public final boolean saveBitmap(String outFile) {
		boolean success = false;
		try {
			FileOutputStream out = new FileOutputStream(outFile);
			// PNG is lossless, so the quality value 90 has no effect. Any failure is logged and
			// returns false, including the case where the bitmap does not exist yet because the
			// view was never drawn.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
			success = true;
		} catch (Exception e) {
			XLog.getLog().error("SignDialog.saveBitmap error: ", e);
		}
		return success;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// The bitmap is sized on the first draw, when the width and height are known; later size
		// changes do not resize it.
		if (bitmap == null) {
			final int width = getWidth();
			final int height = getHeight();
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			this.canvas = new Canvas(bitmap);
		}
		if (!bitmap.isRecycled()) {
			// Saved strokes are drawn first, and the stroke in progress is drawn on top.
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		}
		canvas.drawPath(path, strokePaint);
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.reset();
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves shorter than 4 pixels on both axes are ignored to reduce jitter. Otherwise a
			// quadratic curve runs to the midpoint of the last and current points, with the last
			// point as control. For example, last (10,10) and now (20,14) give dx 10, which
			// passes, and the curve ends at (15,12).
			float dx = Math.abs(x - lastX);
			float dy = Math.abs(y - lastY);
			if (dx >= 4 || dy >= 4) {
				path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				lastX = x;
				lastY = y;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// The path ends at the last accepted point, is painted into the bitmap and is then
			// reset, so the stroke persists only in the bitmap. This needs the bitmap canvas
			// created by an earlier draw.
			path.lineTo(lastX, lastY);
			canvas.drawPath(path, strokePaint);
			path.reset();
			invalidate();
			break;
		}
		// Returning true claims the whole gesture, so move and up events keep arriving.
		return true;
	}
}
