/*
 * Shows the channel's children as a grid of square tiles that open on click. The layout comes from
 * layoutId so a subclass can put the grid in another layout, as long as it keeps the grid id.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.xlib.ui.widget.XGridView;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.ItemAdapter;

import java.util.List;

/**
 * A channel's children as square tiles under the channel's header (uiType 3).
 */
public class SquaresActivity extends ChannelPage implements AdapterView.OnItemClickListener {
	protected XGridView grid;
	ItemAdapter adapter;

	protected int layoutId() {
		return LayoutRes.squares;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// layoutId is called during onCreate, so an override must not rely on fields the subclass
		// sets later.
		if (!createPage(layoutId()))
			return;
		grid = (XGridView) findViewById(ViewIds.grid);
		sizeGrid(grid, 3);
		iconListener = adapter = new ItemAdapter(this);
		adapter.setItemLayout(LayoutRes.square_item);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		loadPage();
	}

	@Override
	void showChilds(List childs) {
		adapter.setItems(childs);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid has no header rows, so the click position is the child's index.
		openChild(position);
	}
}
