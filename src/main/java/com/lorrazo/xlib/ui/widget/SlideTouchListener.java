/*
 * Passes every touch on the switcher to the slide's gesture detector and keeps the slide's focused
 * flag in step with the finger.
 */
package com.lorrazo.xlib.ui.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Feeds the switcher's touches to the slide's gesture detector. The slide counts as focused
 * while a finger is down on it.
 */
class SlideTouchListener implements View.OnTouchListener {
	final PhotoSlide slide;

	SlideTouchListener(PhotoSlide slide) {
		this.slide = slide;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking strips the pointer index. Second-finger actions match neither branch, so they
		// leave focused as it is.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN)
			slide.focused = true;
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			slide.focused = false;
		return slide.gestureDetector.onTouchEvent(event);
	}
}
