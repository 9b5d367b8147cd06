/*
 * Shows an article's content media in a zoomable XPhotoPager with a page indicator and keeps the
 * title in step with the page. onCreate sets up the pager and passes the "x_index" extra (-1 when
 * absent) to moveTo. When the load ends, dataDidFinish fills the pager from currentData, starting
 * at the first page.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.ui.widget.PageIndicator;
import com.lorrazo.xlib.ui.widget.XPhotoPager;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.DataBinder;

/**
 * An image set (a child of a channel whose contentType is 3): the pictures of the article's
 * description, one page each, which can be zoomed.
 */
public class ImageReader extends BaseReader implements XPhotoPager.PagerListener {

	XPhotoPager pager;
	TextView title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getImpl() == null)
			return;
		setContentView(LayoutRes.imageReader);
		showNavbar();
		title = (TextView) findViewById(ViewIds.title);
		pager = new XPhotoPager(getWindow().getDecorView(), ViewIds.pager);
		pager.setUseZoom(true);
		pager.setPageViewId(ViewIds.pageView);
		DataBinder binder = new DataBinder();
		binder.setBindingType(XUIUtil.ICON_TYPE_LARGE);
		pager.setDataBind(binder);
		pager.setPageIndicator((PageIndicator) findViewById(ViewIds.pageIndicator));
		pager.setPagerListener(this);
		moveTo(getIntent().getIntExtra("x_index", -1));
	}

	@Override
	public void dataDidFinish(int err) {
		super.dataDidFinish(err);
		// Nothing is set when no article is current.
		if (currentData != null)
			pager.setDatas(((XPSArticle) currentData).getContentMedias(), 0);
	}

	/**
	 * The picture's title, or the article's when the picture has none.
	 */
	@Override
	public void onPageChanged(int position, IXDataItem data) {
		String text = data != null ? data.getTitle() : null;
		// A null or empty picture title falls back to the article's title.
		title.setText(text != null && text.length() > 0 ? text : currentData.getTitle());
	}

	/**
	 * Tapping a page does nothing.
	 */
	@Override
	public void onClickPage(int pageIndex, IXDataItem pageData) {
	}
}
