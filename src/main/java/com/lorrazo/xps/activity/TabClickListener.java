/*
 * Switches the weibo reader between its comments and forwards tabs. It reads and writes the
 * reader's current tab, item lists and adapter directly.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.xps.ViewIds;

import java.util.List;

/**
 * Switches a weibo between its comments and forwards tab: the marker moves under the tab, and its
 * list shows, or is fetched through the item's data process when it has items not loaded yet.
 */
final class TabClickListener implements View.OnClickListener {
	final WeiboReader reader;

	TabClickListener(WeiboReader reader) {
		this.reader = reader;
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while the nav bar is busy or updating, so a second fetch cannot start
		// over a running one.
		if (reader.currentData == null || reader.getNavBar().isLocked())
			return;
		reader.currentTabId = v.getId();
		reader.setTabWidth(reader.currentTabId);
		List items = ViewIds.commentButton == reader.currentTabId ? reader.commentItems : reader.forwardItems;
		String count = ViewIds.commentButton == reader.currentTabId ? "comment_count" : "forward_count";
		// A null list with a positive count has not been fetched, so the item's data process loads
		// it and the reader is the listener. A null list with count 0 just shows an empty adapter.
		if (items == null && reader.currentData.extProps.getInt(count) > 0) {
			reader.setUpdateIndicator(true);
			reader.currentData.open(3, reader);
		} else {
			reader.adapter.setItems(items);
			reader.adapter.notifyDataSetChanged();
		}
	}
}
