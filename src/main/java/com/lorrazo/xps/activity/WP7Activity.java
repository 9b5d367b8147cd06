/*
 * Lays the children out as pages of TILES tiles in a ViewPager. One ItemAdapter holds all the
 * children, and each page's grid gets an XSubAdapter window onto a slice of it. An observer passes
 * changes from the main adapter, such as arriving icons, to every window. showChilds rebuilds all
 * the pages from scratch each time.
 */
package com.lorrazo.xps.activity;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.xlib.ui.adapter.XPagerAdapter;
import com.lorrazo.xlib.ui.adapter.XSubAdapter;
import com.lorrazo.xlib.ui.widget.XGridView;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The children as tiles (uiType 12), TILES to a page and the pages swiped sideways; each page
 * shows its window of the one tile adapter.
 */
public class WP7Activity extends ChannelPage implements AdapterView.OnItemClickListener {
	/**
	 * Tiles per page; changing it changes how many pages a given number of children fills.
	 */
	static final int TILES = 6;
	ItemAdapter adapter;
	ViewPager pager;
	final XPagerAdapter pagerAdapter = new XPagerAdapter();
	/**
	 * The windows of the current pages; they are cleared and refilled in showChilds so the
	 * observer only touches live ones.
	 */
	final ArrayList<XSubAdapter> windows = new ArrayList<XSubAdapter>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!createPage(LayoutRes.wp7))
			return;
		iconListener = adapter = new ItemAdapter(this);
		adapter.setItemLayout(LayoutRes.wp7_tile);
		// tiles whose icons come later are drawn again on their page
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				for (XSubAdapter window : windows)
					window.notifyDataSetChanged();
			}
		});
		pager = (ViewPager) findViewById(ViewIds.pager);
		pager.setAdapter(pagerAdapter);
		loadPage();
	}

	@Override
	void showChilds(List childs) {
		adapter.setItems(childs);
		windows.clear();
		ArrayList<View> pages = new ArrayList<View>();
		// With 14 children, the pages cover [0,6), [6,12) and [12,14); the last page is short.
		for (int start = 0; start < childs.size(); start += TILES) {
			XGridView page = (XGridView) getLayoutInflater().inflate(LayoutRes.wp7_page, pager, false);
			XSubAdapter window = new XSubAdapter(adapter);
			window.subAdapter(start, Math.min(start + TILES, childs.size()));
			page.setAdapter(window);
			page.setOnItemClickListener(this);
			windows.add(window);
			pages.add(page);
		}
		pagerAdapter.setViews(pages);
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A click position is relative to its page, so the window maps it back to the child's
		// index in the full adapter.
		openChild(((XSubAdapter) parent.getAdapter()).getItemPosition(position));
	}
}
