/*
 * Shows the squares page in a layout where the banner and tiles sit in one pull-to-refresh scroll
 * view. Grid scrolling is turned off so the outer scroll view moves both together, and its pull
 * header takes the refresh progress.
 */
package com.lorrazo.xps.activity.custom;

import android.os.Bundle;

import com.lorrazo.xlib.ui.widget.XLinearLayout;
import com.lorrazo.xlib.ui.widget.XPullRefresh;
import com.lorrazo.xlib.ui.widget.XPullScrollView;
import com.lorrazo.xps.ColorIds;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.activity.SquaresActivity;

/**
 * The squares page in the style of uiParams subUIType "zhgd_new_style": the channel's banner above
 * the tiles, scrolled and pulled to refresh as one.
 */
public class ZhgdHome extends SquaresActivity implements XPullRefresh.OnRefreshListener {

	@Override
	protected int layoutId() {
		return LayoutRes.zhgd_home;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns early, like the base page, when there is no impl. Without this check, the grid
		// below may not have been set up.
		if (getImpl() == null)
			return;
		grid.setDisableScroll(true);
		XPullScrollView scroll = (XPullScrollView) findViewById(ViewIds.scroll);
		((XLinearLayout) scroll.getParent()).setBarShadowColor(ViewIds.navBar, getResources().getColor(ColorIds.bar_shadow));
		scroll.setOnRefreshListener(this);
		// With mPullHeader set, refresh progress shows in the scroll header.
		mPullHeader = scroll.getHeader();
	}

	@Override
	public void onRefresh() {
		refreshData(mPullHeader);
	}
}
