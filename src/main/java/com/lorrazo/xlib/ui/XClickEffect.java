/*
 * Draws pressedMask over the given bounds while the view is pressed, and reports whether anything
 * was drawn.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

public class XClickEffect {
	Drawable pressedMask = null;
	
	public boolean drawEffect(Canvas canvas, Rect bound, View v) {
		// If the view is not pressed or no mask is set, nothing is drawn and the result is false.
		Drawable mask = v.isPressed()?pressedMask:null;
		if(mask == null)
			return false;
		
		mask.setBounds(bound);
		mask.draw(canvas);
		return true;
	}

	public Drawable getPressedMask() {
		return pressedMask;
	}

	public void setPressedMask(Drawable pressedMask) {
		this.pressedMask = pressedMask;
	}
}
