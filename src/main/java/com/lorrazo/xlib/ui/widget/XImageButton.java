/*
 * ImageButton with the same press handling as XButton, except that the color filter goes on the
 * image drawable rather than the background. The default click effect is installed when built. A
 * ColorDrawable press mask becomes that filter, and any other effect is drawn over the whole view
 * after the image. The dirty flag, set on state changes and cleared in onDraw, keeps the two in
 * step.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.lorrazo.xlib.ui.XClickEffect;
import com.lorrazo.xlib.ui.XUIUtil;

public class XImageButton extends ImageButton {
	public XImageButton(Context context) {
		super(context);
		initClickEffect();
	}

	public XImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initClickEffect();
	}

	public XImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initClickEffect();
	}
	
	private void initClickEffect() {
		setClickEffect(XUIUtil.getInstance().getDefaultClickEffect());
	}

	@Override
	protected void drawableStateChanged() {
		// Only the first state change after a draw updates the filter. A DrawableContainer image,
		// such as a state list, turns the filter off for good.
		if(pressedFilter!=null && !dirty) {
			Drawable bg = super.getDrawable();
			if(bg!=null) {
				if(bg instanceof DrawableContainer) {
					this.pressedFilter=null;
				} else {
					// mutate keeps the filter off other views that share this image's drawable
					// state.
					bg.mutate();
					if (isPressed()) {
						bg.setColorFilter(pressedFilter);
					}
					else {
						bg.clearColorFilter();
					}
					dirty=true;
				}
			}
		}
		
		// An effect is drawn in onDraw, so each state change needs a redraw.
		if(clickEffect!=null)dirty=true;
		super.drawableStateChanged();
		if(dirty)invalidate();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		dirty=false;
		super.onDraw(canvas);
		if(clickEffect!=null) {
			Rect bounds = new Rect(0, 0, this.getWidth(), this.getHeight());
			clickEffect.drawEffect(canvas, bounds, this);
		}
	}

	/**
     * Color filter is used while the button is pressed.
     */
    PorterDuffColorFilter pressedFilter=null;  
    XClickEffect clickEffect=null;
    boolean dirty = true;
    
    public void setClickEffect(XClickEffect effect) {
    	this.clickEffect=effect;
    	if(effect!=null) {
			Drawable pressedMask = effect.getPressedMask();
			if(pressedMask!=null) {
				if(pressedMask instanceof ColorDrawable) {
					clickEffect=null;
					// DST_OUT reads only the filter color's alpha: while pressed, each image pixel
					// keeps 1-168/255, about a third, of its alpha.
					pressedFilter = new PorterDuffColorFilter(Color.argb(168, 255, 75, 75), PorterDuff.Mode.DST_OUT);
				}
			}
		}
    }
}
