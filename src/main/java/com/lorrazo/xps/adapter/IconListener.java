/*
 * Puts a fetched icon into one ImageView, but only if that view has not since been bound to
 * another item. Validity comes from the view's icon tag: the constructor sets it, and DataBinder
 * clears it before each new bind, so an older listener stops matching.
 */
package com.lorrazo.xps.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.ViewIds;

/**
 * Shows the icon fetched for a view that DataBinder bound without a listener, while the view still
 * shows that item. The view keeps it as its ViewIds.icon tag (the cache thread holds listeners
 * weakly); binding the view again replaces it.
 */
final class IconListener implements XDownloadListener {
	private final ImageView view;
	private final XPSData item;
	private final boolean retain;

	IconListener(ImageView view, XPSData item, boolean retain) {
		this.view = view;
		this.item = item;
		this.retain = retain;
		// Setting the tag is what makes this listener valid, and it keeps the listener alive as
		// long as the view.
		view.setTag(ViewIds.icon, this);
	}

	@Override
	public boolean isListenerValid() {
		return view.getTag(ViewIds.icon) == this;
	}

	@Override
	public void downloadFinish(Object from) {
		// The bitmap is read again from the pool, not from the callback, using the same retain
		// flag as the bind.
		Bitmap bmp = XBitmapPool.getInstance().getBitmap(item.getIcon(), retain);
		if (bmp != null && isListenerValid())
			view.setImageBitmap(bmp);
	}

	@Override
	public void downloadFail(Object from, XException e) {
	}
}
