/*
 * Shared logic for reader pages that step through a channel's children one at a time.
 * setContentView triggers onContentChanged, which wires the toolbar and the channel bar. moveTo
 * checks an index and hands the child to openItem, which closes the child opened before and opens
 * the new one with this page as its listener. Subclasses read currentData in dataDidFinish and
 * call updateToolbar.
 */
package com.lorrazo.xps.activity;

import android.os.Environment;
import android.view.View;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.bar.ChannelBar;
import com.lorrazo.xps.bar.ToolbarBar;
import com.lorrazo.xps.base.BaseActivity;

import java.io.File;

/**
 * Base of the pages that show one child of a channel: the page's data is the parent channel and
 * "x_index" picks the child. currentData is the child shown, currentIndex its place among its
 * siblings. The buttons of the layout's toolbar, and a channel bar, are wired when the layout is set.
 */
public abstract class BaseReader extends BaseActivity implements View.OnClickListener {

	XPSData currentData = null;
	int currentIndex = -1;
	ToolbarBar toolbar = null;
	ChannelBar channelBar = null;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View v = findViewById(ViewIds.toolbar);
		// The null checks make each bar get built only once, even when the content changes again.
		if (v != null && toolbar == null) {
			toolbar = new ToolbarBar();
			toolbar.init(getImpl(), v, null);
			toolbar.setClickListener(this);
		}
		v = findViewById(ViewIds.channelBar);
		if (v != null && channelBar == null) {
			channelBar = new ChannelBar();
			channelBar.init(getImpl(), v, null);
			channelBar.bindData(getData());
		}
	}

	@Override
	public void onClick(View v) {
		onViewClick(v);
	}

	/**
	 * The toolbar's buttons: the left and right buttons show the previous and next sibling.
	 */
	void onViewClick(View v) {
		if (ViewIds.leftButton == v.getId()) {
			moveTo(currentIndex - 1);
		} else if (ViewIds.rightButton == v.getId()) {
			moveTo(currentIndex + 1);
		}
	}

	/**
	 * Shows the sibling at index; false when there is none.
	 */
	boolean moveTo(int index) {
		XDataArray childs = getData() instanceof XPSChannel ? ((XPSChannel) getData()).getChilds() : null;
		// An index out of range, including -1 from a missing extra, or data that is not a channel
		// returns false and leaves the current item as it is.
		if (childs == null || index < 0 || index >= childs.size()) {
			return false;
		}
		currentIndex = index;
		openItem((XPSData) childs.get(index));
		return true;
	}

	/**
	 * Opens the item; dataDidFinish shows it, once from the store and again after an update.
	 */
	void openItem(XPSData item) {
		// The old child is closed only when it differs from the new one and is still open, so
		// opening the same item again keeps it open.
		if (currentData != null && currentData != item && currentData.isOpened()) {
			currentData.close();
		}
		currentData = item;
		setUpdateIndicator(true);
		item.open(0, this);
	}

	/**
	 * Previous and next are enabled while there is a sibling that way.
	 */
	void updateToolbar() {
		XDataArray childs = getData() instanceof XPSChannel ? ((XPSChannel) getData()).getChilds() : null;
		if (toolbar != null) {
			toolbar.setViewEnabled(ViewIds.leftButton, currentIndex > 0);
			// E.g. with 3 children at index 2, only previous is enabled; at -1, when the item was
			// opened by guid, both are off.
			toolbar.setViewEnabled(ViewIds.rightButton, childs != null && currentIndex >= 0 && currentIndex < childs.size() - 1);
		}
	}

	/**
	 * The page's background and the toolbar's buttons as the skin says.
	 */
	void applySkin(XUiSkin skin) {
		XUiSkin background = skin.getContainer("background");
		if (background != null) {
			background.setBackground(findViewById(android.R.id.content));
		}
		if (toolbar != null) {
			toolbar.applySkin(skin, skin);
		}
	}

	/**
	 * Copies a cached picture into the device's pictures folder.
	 */
	void saveImage(String path) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, new File(path).getName());
		// The copy keeps the cached file's name, so saving the same picture twice writes to the
		// same path; the toast with the path appears only when the copy succeeds.
		if (XStore.copyFile(path, file.getPath())) {
			showToast(getResources().getString(StringIds.imageSaved, file.getPath()));
		}
	}

	@Override
	protected void onDestroy() {
		if (currentData != null && currentData.isOpened()) {
			currentData.close();
		}
		super.onDestroy();
	}
}
