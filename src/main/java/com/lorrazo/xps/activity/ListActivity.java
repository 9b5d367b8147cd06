/*
 * Shows a channel's children in a pull-to-refresh list, with a "more" footer row that asks for the
 * next page. After the base page is set up, onCreate wires the list, its pull header and the
 * adapter; showChilds fills the adapter and decides whether the footer stays. A click either opens
 * a child or, on the footer, loads the next page.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrazo.xlib.ui.widget.XPullListView;
import com.lorrazo.xlib.ui.widget.XPullRefresh;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.ItemAdapter;

import java.util.List;

/**
 * A channel's children as a list (uiType 1 and 22, and any data no other page shows), under the
 * channel's banner and search bar. Pull down to refresh; a "more" row at the end loads the next
 * page of a paging channel.
 */
public class ListActivity extends ChannelPage implements AdapterView.OnItemClickListener, XPullRefresh.OnRefreshListener {
	ItemAdapter adapter;
	XPullListView listView;
	TextView moreView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When createPage fails, nothing else is set up, so every later step may assume the views
		// exist.
		if (!createPage(LayoutRes.list))
			return;

		listView = (XPullListView) findViewById(ViewIds.list);
		listView.createPullRefresh();
		listView.setOnRefreshListener(this);
		// Kept so refreshes can report their progress through the pull header rather than the nav
		// bar.
		mPullHeader = listView.getHeader();
		moreView = (TextView) getLayoutInflater().inflate(LayoutRes.listMore, listView, false);
		iconListener = adapter = new ItemAdapter(this);
		adapter.setItemLayout(LayoutRes.itemListRow);
		adapter.setLineCounts(channel.uiParams);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadPage();
	}

	/**
	 * Shows the children; the "more" row stays while each page so far came full.
	 */
	@Override
	void showChilds(List childs) {
		adapter.setItems(childs, filter);
		adapter.notifyDataSetChanged();

		// The footer shows only when the list has at least full pages so far. For example, with
		// supportPages 20 on update page 2, 40 children keep the row and 35 remove it. Math.max
		// treats page 0 as one page.
		boolean more = channel.supportPages > 0 && childs != null
				&& childs.size() >= Math.max(1, channel.getUpdatePage()) * channel.supportPages;
		moreView.setText(StringIds.more);
		// The footer-count check keeps the row from being added twice when one full page follows
		// another.
		if (more && listView.getFooterViewsCount() == 0)
			listView.addFooterView(moreView);
		else if (!more)
			listView.removeFooterView(moreView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions count the pull header. With one header and 10 items, a click on row 11 gives
		// 10, which is past the items and so is the "more" row.
		position -= listView.getHeaderViewsCount();
		if (position >= adapter.getCount()) {
			moreView.setText(StringIds.loading);
			openData(getData().getUpdatePage() + 1);
			return;
		}
		openChild(adapter.getItemIndex(position));
	}

	@Override
	public void onRefresh() {
		refreshData(mPullHeader);
	}
}
