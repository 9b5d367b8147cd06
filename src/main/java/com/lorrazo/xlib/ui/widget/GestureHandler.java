/*
 * Gesture listener for a PhotoSlide: onDown claims every gesture, and only flings lead to an
 * action, whose result becomes the detector's result.
 */
package com.lorrazo.xlib.ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a mostly horizontal fling of more than PAGE_SIZE pixels into a slide: right to left
 * shows the next photo, left to right the previous one.
 */
class GestureHandler extends GestureDetector.SimpleOnGestureListener {
	final PhotoSlide slide;

	GestureHandler(PhotoSlide slide) {
		this.slide = slide;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// true so the detector keeps the gesture and can report the fling
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// e1 can be null when the detector has no down event for this fling.
		if (e1 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		if (Math.abs(dx) <= slide.PAGE_SIZE || Math.abs(dx) < Math.abs(e2.getY() - e1.getY()))
			return false;
		// dx < 0 means right to left, so true asks for the next photo. For example, dx -150 and dy
		// 40 slide forward if PAGE_SIZE is below 150.
		return slide.slide(dx < 0);
	}
}
