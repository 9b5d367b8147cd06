/*
 * Wraps one content drawable and paints a thin divider strip along its bottom edge, over the
 * content. setDivider picks the divider from skin settings. onBoundsChange gives the content the
 * full bounds and the divider a strip dividerHeight tall at the bottom, narrowed by dividerPadding
 * on each side. The divider's bounds are set only there, so setDivider needs to come before the
 * bounds are set, or the bounds must be set again afterwards.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class XDrawableWithDivider extends Drawable {
	
	Drawable contentDrawable = null;
	Drawable dividerDrawable = null;
	int dividerHeight = 0;
	int dividerPadding = 0;
	
	public XDrawableWithDivider(Drawable drawable) {
		contentDrawable = drawable;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (contentDrawable != null) {
			contentDrawable.draw(canvas);
		}
		// The clip keeps the divider inside its strip; restore removes the clip again.
		if (dividerDrawable != null) {
			canvas.save();
			canvas.clipRect(dividerDrawable.getBounds());
			dividerDrawable.draw(canvas);
			canvas.restore();
		}
	}
	
	public int getDividerHeight() {
		return dividerHeight;
	}
	
	/**
	 * Opacity, alpha and colour filter all go to the content drawable only; the divider ignores
	 * them.
	 */
	@Override
	public int getOpacity() {
		return contentDrawable.getOpacity();
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		if (contentDrawable != null) {
			contentDrawable.setBounds(bounds);
		}
		
		if (dividerDrawable != null) {
			// Bounds 0,0-300,50 with height 1 and padding 16 give the strip 16,49-284,50.
			Rect rc = new Rect(bounds);
			rc.top = rc.bottom - dividerHeight;
			if (dividerPadding > 0) {
				rc.left += dividerPadding;
				rc.right -= dividerPadding;
			}
			dividerDrawable.setBounds(rc);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		contentDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		contentDrawable.setColorFilter(cf);
	}

	public void setDivider(XUiSkin skin) {
		Drawable dividerDraw = null;
		int dividerH = 0;
		
		XUiSkin divider = skin.getContainer("separatorLineBackground");
		if (divider != null) {
			do{
				// A colour attribute wins over an image: a colour gives a 1 dip strip and an image
				// a 2 dip strip. An image that XBitmapPool cannot return leaves the divider
				// unchanged.
				if (divider.hasAttribute("color")) {
					dividerDraw = new ColorDrawable(divider.getColor("color"));
					dividerH = XUIUtil.getInstance().dipToPx(1);
					break;
				}
				
				if (divider.hasAttribute("image")) {
					Bitmap bmp = XBitmapPool.getInstance().getBitmap(divider.getString("image"));
					if (bmp != null) {
						dividerDraw = new BitmapDrawable(XUIUtil.getInstance().getRes(), bmp);
						dividerH = XUIUtil.getInstance().dipToPx(2);
					}
					break;
				}
				
			}while (false);
			
			// Side padding comes from the outer skin and is stored only when a divider was found;
			// 0 or less means none.
			int inset = skin.getInt("separatorLineLeftRightPad", 0);
			if (dividerDraw != null) {
				dividerPadding = inset > 0 ? XUIUtil.getInstance().dipToPx(inset) : 0;
			}
		}
	
		// If nothing was found, any earlier divider is kept.
		if (dividerDraw != null) {
			dividerHeight = dividerH;
			dividerDrawable = dividerDraw;
		}
	}
}
