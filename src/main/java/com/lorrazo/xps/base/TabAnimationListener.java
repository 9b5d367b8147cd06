/*
 * When an animation on a tab view ends, applies the final margin layout params and clears the
 * animation so the view rests at its new layout position. The tab widget is invalidated both
 * before and after.
 */
package com.lorrazo.xps.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

final class TabAnimationListener implements Animation.AnimationListener {
	final ViewGroup.MarginLayoutParams params;
	final BaseTabActivity tabActivity;
	final View view;

	TabAnimationListener(BaseTabActivity tabActivity, View view, ViewGroup.MarginLayoutParams lp) {
		this.tabActivity = tabActivity;
		this.view = view;
		this.params = lp;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		tabActivity.getTabWidget().invalidate();
		view.setLayoutParams(params);
		view.clearAnimation();
		tabActivity.getTabWidget().invalidate();
	}

	@Override
	public final void onAnimationRepeat(Animation animation) { }

	@Override
	public final void onAnimationStart(Animation animation) { }
}
