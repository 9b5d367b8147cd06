/*
 * Fills views from one XPSData at a time. setData picks the item, and each bindTo chooses the
 * field by the view's id, with the icon coming from the bitmap pool or being fetched. Icon show
 * mode and binding type last across items, so one binder can serve every row of an adapter. It
 * returns true only when something was shown.
 */
package com.lorrazo.xps.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.ui.adapter.BaseDataBind;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xps.DrawableIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.XpsApp.AppHelper;

/**
 * Binds a data item to views, the view's id naming the field: icon (any image view), title and
 * focusTitle, desc (summary), date (publication date).
 */
public class DataBinder extends BaseDataBind {
	private Object data;
	/**
	 * Only 2 has a meaning here, and it hides icons; setIconSize writes this same field.
	 */
	private int iconShowMode = 0;
	/**
	 * Compared with XUIUtil.ICON_TYPE_LARGE to decide whether bitmaps are retained in the pool.
	 */
	private int bindingType = 0;

	@Override
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * 2 hides the icon: no image is bound.
	 */
	public void setIconShowMode(int mode) {
		this.iconShowMode = mode;
	}

	public int getIconShowMode() {
		return iconShowMode;
	}

	/**
	 * Large pictures (XUIUtil.ICON_TYPE_LARGE, as a pager shows them again and again) are kept in
	 * the bitmap pool while bound.
	 */
	public void setBindingType(int type) {
		this.bindingType = type;
	}

	/**
	 * The channel's uiParams may set iconShowMode.
	 */
	public void setUiParams(XAttributeSet params) {
		if (params != null)
			iconShowMode = params.getInt("iconShowMode", iconShowMode);
	}

	@Override
	public boolean bindTo(ImageView view) {
		return bindTo(view, null);
	}

	/**
	 * Shows the icon once it is on this device, else the default item icon while a missing icon is
	 * fetched: the listener is told when it is here, or without one the view shows it.
	 */
	@Override
	public boolean bindTo(ImageView view, XDownloadListener listener) {
		if (view == null || !(data instanceof XPSData) || 2 == iconShowMode)
			return false;
		XPSData item = (XPSData) data;
		// Large pictures ask the pool to retain their bitmap, both here and in any IconListener
		// created below.
		boolean retain = XUIUtil.ICON_TYPE_LARGE == bindingType;
		// an icon still coming for the item the view showed before is not shown
		view.setTag(ViewIds.icon, null);
		Bitmap bmp = XBitmapPool.getInstance().getBitmap(item.getIcon(), retain);
		if (bmp != null) {
			view.setImageBitmap(bmp);
			return true;
		}
		// The default icon replaces whatever a recycled view showed until the real icon is ready.
		view.setImageResource(DrawableIds.channelItem);
		if (item.needDownloadIcon(true))
			XPSService.getInstance().cacheDataIcon(item, listener != null ? listener : new IconListener(view, item, retain));
		return false;
	}

	@Override
	public boolean bindTo(TextView view) {
		if (view == null || !(data instanceof XPSData))
			return false;
		XPSData item = (XPSData) data;
		int id = view.getId();
		// Views with any other id are left unchanged and report false.
		if (ViewIds.title == id || ViewIds.focusTitle == id)
			view.setText(item.getTitle());
		else if (ViewIds.desc == id)
			view.setText(item.summary);
		else if (ViewIds.date == id)
			view.setText(AppHelper.getInstance().getDisplayDateTime(item.pubDate));
		else
			return false;
		return true;
	}

	/**
	 * The icon's size class, the same setting as the icon show mode.
	 */
	public void setIconSize(int size) {
		setIconShowMode(size);
	}

	/**
	 * Shows the picture at iconPath; without one, checkNull hides the view.
	 */
	public boolean bindImage(ImageView view, String iconPath, boolean checkNull) {
		// A null path skips the pool lookup.
		Bitmap bmp = iconPath != null ? XBitmapPool.getInstance().getBitmap(iconPath) : null;
		if (bmp != null)
			view.setImageBitmap(bmp);
		else if (checkNull)
			view.setVisibility(android.view.View.GONE);
		return bmp != null;
	}
}
