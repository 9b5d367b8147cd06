/*
 * Forwards a pull-to-refresh gesture to the grid activity, which reloads its data with the pull
 * header.
 */
package com.lorrazo.xps.activity;

import com.lorrazo.xlib.ui.widget.XPullRefresh;

final class GridRefreshListener implements XPullRefresh.OnRefreshListener {

	final GridActivity activity;

	GridRefreshListener(GridActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onRefresh() {
		// 刷新数据
		activity.refreshData(activity.mPullHeader);
	}
}
