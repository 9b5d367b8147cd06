/*
 * Draws a bitmap through BitmapDrawable, with extras held in an XDrawEffect. The effect paints
 * first over the full bounds. The bitmap is then drawn in one of three ways: clipped to a
 * rounded-rectangle mask, inside adjusted bounds, or plainly. The rounded clip path is cached in
 * clipPath and rebuilt after a radius or bounds change.
 */
package com.lorrazo.xlib.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

/*
 * 位图绘制类
 */
public class XBitmapDrawable extends BitmapDrawable {
	Path clipPath = null;
	Paint maskPaint;
	XDrawEffect drawEffect = null;
	boolean minSize = false;

	public XBitmapDrawable(Resources res) {
		super(res);
		drawEffect = new XDrawEffect();
	}

	public XBitmapDrawable(Resources res, Bitmap mask) {
		super(res, mask);
		drawEffect = new XDrawEffect();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect outerbounds = new Rect(getBounds());

		// Runs before the null-bitmap check, so the effect still draws when no bitmap is set.
		drawEffect.draw(canvas, outerbounds);
		
		Bitmap bm = super.getBitmap();
		if(bm == null)
			return;

		Rect bounds = new Rect(outerbounds);
		// rectOffset may change this copy, and its result picks the offset branch when no corner
		// radii are set.
		boolean isOffset = drawEffect.rectOffset(bounds);
		
		float[] cornerRadius = drawEffect.getCornerRadius();
		if (cornerRadius != null) {
			RectF rect_f = new RectF(bounds);
			if (maskPaint == null) {
				maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				maskPaint.setStyle(Paint.Style.FILL);
			}
			maskPaint.setColor(0xFF000000);
			// Built once and reused. setCornerRadius and a bounds change set it to null so the next
			// draw rebuilds it with the new radii or bounds.
			if (clipPath == null) {
				clipPath = new Path();
				clipPath.addRoundRect(rect_f, cornerRadius, Path.Direction.CW);
			}
			// In an offscreen layer the opaque mask path is drawn first, then SRC_IN keeps bitmap
			// pixels only where the mask is, which gives rounded corners once the layer is
			// restored.
			int sc = canvas.saveLayer(rect_f, null, Canvas.MATRIX_SAVE_FLAG
					| Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
					| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
					| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			canvas.drawPath(clipPath, maskPaint);
			getPaint().setXfermode(
					new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			super.draw(canvas);
			// Reset because the paint is shared with every later draw of this drawable.
			getPaint().setXfermode(null);

			canvas.restoreToCount(sc);
		}
		else if(isOffset) {
			// Bounds are swapped only for this draw and then put back; each setBounds call also
			// clears clipPath through onBoundsChange.
			this.setBounds(bounds);
			super.draw(canvas);
			setBounds(outerbounds);
		} 	else {
			super.draw(canvas);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		clipPath = null;
	}

	public XDrawEffect getDrawEffect() {
		return drawEffect;
	}

	@Override
	public int getMinimumHeight() {
		if (minSize) {
			return super.getMinimumHeight();
		} else {
			// Unless setMinSize(true) was called, reporting zero keeps the bitmap's own size from
			// forcing a minimum on the layout.
			return 0;
		}
	}

	@Override
	public int getMinimumWidth() {
		if (minSize) {
			return super.getMinimumWidth();
		} else {
			return 0;
		}
	}

	/**
	 * 设置背景颜色
	 * */
	public void setBgColor(int col) {
		drawEffect.setBackgroundColor(col);
	}
	
	/**
	 * 设置圆角大小
	 * */
	public void setCornerRadius(int radius, boolean roundTop, boolean roundBottom) {
		drawEffect.setCornerRadius(radius,roundTop,roundBottom);
		clipPath = null;
	}
	
	/**
	 * 设置是否使用最小尺寸
	 * */
	public void setMinSize(boolean minsize) {
		minSize = minsize;
	}
}
