/*
 * A StateListDrawable that also paints a bottom divider strip and records every addState pair.
 * Each pair goes to the superclass and is also kept in items; cloneInstance replays them on a new
 * instance, passing the same drawable objects along with the divider settings. setDivider reads
 * the divider from the skin, onBoundsChange computes its strip in dividerBounds, and draw() paints
 * it over the current state's drawable.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;

public class XStateListDrawable extends StateListDrawable{
	Drawable dividerDrawable = null;
	int dividerHeight = 0;
	int dividerPadding = 0;
	private Rect dividerBounds = null;
	
	class Item{
		int[] stateSet;
		Drawable drawable;
	}
	/**
	 * Raw list of Item; cloneInstance casts each element back.
	 */
	ArrayList items = new ArrayList(2);
	@Override
	public void addState(int[] stateSet, Drawable drawable) {
		super.addState(stateSet, drawable);
		Item item = new Item();
		item.stateSet = stateSet;
		item.drawable = drawable;
		items.add(item);
	}
	
	public XStateListDrawable() {
	}
	
	/**
	 * The clone shares the drawable objects but gets no dividerBounds, so its divider shows only
	 * once its own bounds are set.
	 */
	public XStateListDrawable cloneInstance() {
		XStateListDrawable d = new XStateListDrawable();
		
		for(Object o : items){
			Item item = (Item)o;
			d.addState(item.stateSet, item.drawable);
		}
		
		if (dividerDrawable != null){
			d.dividerDrawable = dividerDrawable;
			d.dividerHeight = dividerHeight;
			d.dividerPadding = dividerPadding;
		}
		return d;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The current bounds go to the superclass before each draw, so the current state's
		// drawable is sized to them.
		super.onBoundsChange(getBounds());
		super.draw(canvas);
		if (dividerBounds != null ) {
			// getState() returns an array, so != compares references: the divider is skipped only
			// when the returned array is the STATE_PRESSED object itself.
			if (XUiSkin.STATE_PRESSED != getState()) {
				canvas.save();
				canvas.clipRect(dividerBounds);
				// Bounds are set on every draw because the divider drawable may be shared with
				// clones whose bounds differ.
				dividerDrawable.setBounds(dividerBounds);
				dividerDrawable.draw(canvas);
				canvas.restore();
			}
		}
	}
	
	public int getDividerHeight() {
		return dividerHeight;
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		// The strip is the bottom dividerHeight px of bounds, narrowed by the padding; it is
		// computed only when a divider exists, so setDivider should come before the bounds are
		// set.
		if (dividerDrawable != null) {
			Rect rc = new Rect(bounds);
			rc.top = rc.bottom - dividerHeight;
			if (dividerPadding > 0) {
				rc.left += dividerPadding;
				rc.right -= dividerPadding;
			}
			dividerBounds = rc;
		}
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
			
			// Side padding is stored only when a divider was found; 0 or less means none.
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
