/*
 * Sets up a grid whose adapter also serves as the page's iconListener, then leaves loading to
 * loadPage, which hands the children back through showChilds. Pull-to-refresh goes to
 * GridRefreshListener and item taps go to GridItemClickListener.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;

import com.lorrazo.xlib.ui.widget.XGridView;
import com.lorrazo.xlib.ui.widget.XPullLinearLayout;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.ItemAdapter;

import java.util.List;

/**
 * A channel's children as a grid sized by GridSizer (uiType 4), pulled down to refresh; a search
 * bar filters the items or searches the server when the channel offers it.
 */
public class GridActivity extends ChannelPage {
	ItemAdapter gridAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// createPage returns false when the page can't be set up, and nothing is built then.
		if (!createPage(LayoutRes.grid))
			return;
		XGridView grid = (XGridView) findViewById(ViewIds.grid);
		sizeGrid(grid, 3);
		iconListener = gridAdapter = new ItemAdapter(this);
		gridAdapter.setItemLayout(LayoutRes.grid_item);
		grid.setAdapter(gridAdapter);
		grid.setOnItemClickListener(new GridItemClickListener(this));

		XPullLinearLayout pull = (XPullLinearLayout) findViewById(ViewIds.pullLayout);
		pull.createPullRefresh();
		pull.setOnRefreshListener(new GridRefreshListener(this));
		mPullHeader = pull.getHeader();
		loadPage();
	}

	@Override
	void showChilds(List childs) {
		// The current filter is applied as the items are set, so a search narrows what the grid
		// shows.
		gridAdapter.setItems(childs, filter);
		gridAdapter.notifyDataSetChanged();
	}
}
