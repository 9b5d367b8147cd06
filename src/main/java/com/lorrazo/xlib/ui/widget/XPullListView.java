/*
 * ListView that adds a pull header as its first list header and routes touches through
 * XPullRefresh, with the list itself as content so the top check uses its first visible item.
 * createPullRefresh must run before the listener, date and completion calls.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.Date;

public class XPullListView extends ListView {
	private XPullHeader header;
	private XPullRefresh pullRefresh;

	public XPullListView(Context context) {
		super(context);
	}

	public XPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XPullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void createPullRefresh() {
		header = new XPullHeader();
		addHeaderView(header.create(getContext()));
		header.setState(XPullHeader.DONE);
		pullRefresh = new XPullRefresh(this, header);
	}

	public XPullHeader getHeader() {
		return header;
	}

	public void onRefreshComplete(Date lastDate) {
		if (lastDate == null) {
			lastDate = new Date();
		}
		header.onRefreshComplete(lastDate);
	}

	public void setLastDate(Date lastDate) {
		header.setLastDate(lastDate);
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before createPullRefresh, touches go straight to the list.
		if (pullRefresh!=null && pullRefresh.onTouchEvent(event)) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}	
	
	public void setOnRefreshListener(XPullRefresh.OnRefreshListener onRefreshListener) {
		pullRefresh.setOnRefreshListener(onRefreshListener);
	}	
}
