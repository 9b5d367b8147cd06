package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXDataWithChilds;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.widget.XPullListView;
import com.lorrazo.xlib.ui.widget.XPullRefresh;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.ItemAdapter;
import com.lorrazo.xps.base.BaseActivity;

/**
 * A channel's children as a list (uiType 1 and 22, and any data no other page shows). Pull down to
 * refresh; a "more" row at the end loads the next page of a paging channel.
 */
public class ListActivity extends BaseActivity implements AdapterView.OnItemClickListener, XPullRefresh.OnRefreshListener {
	ItemAdapter adapter;
	XPullListView listView;
	TextView moreView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getImpl() == null)
			return;
		setContentView(LayoutRes.list);
		showNavbar();

		listView = (XPullListView) findViewById(ViewIds.list);
		listView.createPullRefresh();
		listView.setOnRefreshListener(this);
		mPullHeader = listView.getHeader();
		moreView = (TextView) getLayoutInflater().inflate(LayoutRes.listMore, listView, false);
		adapter = new ItemAdapter(this);
		adapter.setItemLayout(LayoutRes.itemListRow);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		showItems();
		setUpdateIndicator(true);
		openData();
	}

	/**
	 * Shows the children; the "more" row stays while each page so far came full.
	 */
	void showItems() {
		XPSData data = getData();
		XDataArray childs = data instanceof IXDataWithChilds ? ((IXDataWithChilds) data).getChilds() : null;
		adapter.setItems(childs);
		adapter.notifyDataSetChanged();

		boolean more = false;
		if (data instanceof XPSChannel && childs != null) {
			XPSChannel channel = (XPSChannel) data;
			more = channel.supportPages > 0 && childs.size() >= Math.max(1, channel.getUpdatePage()) * channel.supportPages;
		}
		moreView.setText(StringIds.more);
		if (more && listView.getFooterViewsCount() == 0)
			listView.addFooterView(moreView);
		else if (!more)
			listView.removeFooterView(moreView);
	}

	@Override
	public void dataDidFinish(int err) {
		super.dataDidFinish(err);
		showItems();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		position -= listView.getHeaderViewsCount();
		if (position >= adapter.getCount()) {
			moreView.setText(StringIds.loading);
			openData(getData().getUpdatePage() + 1);
			return;
		}
		int index = adapter.getItemIndex(position);
		new XPSDataIntent(this, (XPSChannel) getData(), index).open(this);
	}

	@Override
	public void onRefresh() {
		refreshData(mPullHeader);
	}

	@Override
	protected void onDestroy() {
		if (adapter != null)
			XPSService.getInstance().cancelCacheListener(adapter);
		super.onDestroy();
	}
}
