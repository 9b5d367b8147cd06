/*
 * Base of the pages that list a channel's children. createPage sets the layout and builds bars
 * from the stubs; loadPage shows the stored data and then opens the channel; each dataDidFinish
 * runs showData again, which rebinds the bars and calls the subclass's showChilds. Search text is
 * either kept in filter and applied locally through onTextChanged, or sent to the server through
 * onSearchSubmitted.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.GridView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.bar.BarManager;
import com.lorrazo.xps.bar.BaseBar;
import com.lorrazo.xps.bar.FocusBanner;
import com.lorrazo.xps.bar.SearchBar;
import com.lorrazo.xps.bar.SearchListener;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.base.GridSizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A page showing the children of its channel. Its layout may hold a header and a banner, as
 * ViewStubs header_stub and banner_stub naming the bar's layout, and a search bar stub used when
 * the channel offers search (isWithSearch is the bar's mode). The page shows what the store holds,
 * then opens the channel and shows the children again when the data is there.
 */
abstract class ChannelPage extends BaseActivity implements SearchListener {
	XPSChannel channel;
	/**
	 * Holds at most the header and banner bars, hence the capacity of 2.
	 */
	final ArrayList<BaseBar> bars = new ArrayList<BaseBar>(2);
	SearchBar searchBar;
	/** text of a mode 1 search, null for all items */
	String filter;
	/** told of icons fetched for the page, and no more once the page is gone */
	XDownloadListener iconListener;

	/**
	 * Sets the layout, the nav bar and the bars; false when the page went back to Launch.
	 */
	final boolean createPage(int layoutId) {
		if (getImpl() == null)
			return false;
		setContentView(layoutId);
		showNavbar();
		// other data (ListActivity shows any) is a page without children
		channel = getData() instanceof XPSChannel ? (XPSChannel) getData() : new XPSChannel();
		for (int stubId : new int[] { ViewIds.header_stub, ViewIds.banner_stub }) {
			ViewStub stub = (ViewStub) findViewById(stubId);
			if (stub != null) {
				// The view is inflated with the stub's parent for its layout params but is not
				// attached; the bar's init receives the stub as well.
				View v = getLayoutInflater().inflate(stub.getLayoutResource(), (ViewGroup) stub.getParent(), false);
				BaseBar bar = BarManager.createBar(v);
				bar.init(getImpl(), v, stub);
				// Each bar is skinned from the channel's uiParams and skin right after init.
				bar.applySkin(channel.uiParams, channel.getSkin());
				bars.add(bar);
			}
		}
		if (channel.isWithSearch > 0 && findViewById(ViewIds.search_bar_stub) != null) {
			searchBar = new SearchBar();
			searchBar.createView(getImpl(), channel.isWithSearch);
			// mode 2 opens the bookcase search itself
			if (2 != channel.isWithSearch)
				searchBar.setListener(this);
			searchBar.applySkin(channel.uiParams, channel.getSkin());
		}
		return true;
	}

	/**
	 * Sizes the grid to the screen by the channel's uiParams, with columns as the default count.
	 */
	final GridSizer sizeGrid(GridView grid, int columns) {
		GridSizer sizer = new GridSizer();
		sizer.columnCount = columns;
		// Without uiParams, an XAttributeSet(0) is passed in their place.
		sizer.applyLayout(channel.uiParams != null ? channel.uiParams : new XAttributeSet(0), grid);
		grid.setNumColumns(sizer.columnCount);
		grid.setColumnWidth(sizer.itemWidth);
		grid.setHorizontalSpacing(sizer.spacing);
		grid.setVerticalSpacing(sizer.spacing);
		return sizer;
	}

	final void loadPage() {
		// The stored children are shown first, then the indicator is turned on and the channel
		// opened; that open's finish calls showData again.
		showData();
		setUpdateIndicator(true);
		openData();
	}

	/**
	 * Binds the header to the channel and the banner to its banner channel (hidden without one),
	 * and shows the children.
	 */
	final void showData() {
		for (BaseBar bar : bars) {
			if (bar instanceof FocusBanner) {
				XPSChannel banner = channel.getBannerChannel();
				// With no banner channel, the banner is hidden and bound to null.
				bar.setVisibility(banner != null ? View.VISIBLE : View.GONE);
				bar.bindData(banner);
			} else
				bar.bindData(channel);
		}
		showChilds(channel.getChilds());
	}

	abstract void showChilds(List childs);

	final void openChild(int index) {
		new XPSDataIntent(this, channel, index).open(this);
	}

	@Override
	public void dataDidFinish(int err) {
		super.dataDidFinish(err);
		showData();
	}

	@Override
	public void onTextChanged(String text) {
		// The filter is set before showChilds runs, so the subclass sees the new text.
		filter = text;
		showChilds(channel.getChilds());
	}

	/**
	 * A server search: the channel is fetched again with the keyword.
	 */
	@Override
	public void onSearchSubmitted(String text) {
		channel.setSearchKeyword(text);
		refreshData(searchBar, true);
	}

	@Override
	protected void onDestroy() {
		// Only pages that set iconListener cancel it, so icon callbacks stop once the page is
		// gone.
		if (iconListener != null)
			XPSService.getInstance().cancelCacheListener(iconListener);
		super.onDestroy();
	}
}
