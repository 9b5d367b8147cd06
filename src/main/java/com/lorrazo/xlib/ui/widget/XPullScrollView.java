/*
 * ScrollView whose single child is a vertical LinearLayout holding the pull header at index 0 and
 * the content after it. Setup runs after inflation. Touches go first to an XPullRefresh with this
 * scroll view as content, so a pull can start only when scrolled to the top, and they fall back to
 * normal scrolling otherwise.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XUIUtil;

import java.util.Date;

public class XPullScrollView extends ScrollView {
	private XPullHeader header;
	private XPullRefresh pullRefresh;
	private LinearLayout contentLayout;

	public XPullScrollView(Context context) {
		super(context);
	}

	public XPullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void setupLayout(Context context) {
		// An existing first child is taken as the content column and must be a LinearLayout;
		// without one, an empty vertical column is made.
		if (getChildCount() > 0) {
			contentLayout = (LinearLayout) getChildAt(0);
		} else {
			contentLayout = new LinearLayout(context);
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			addView(contentLayout);
		}

		header = new XPullHeader();
		View v = header.create(context);
		contentLayout.addView(v, 0);
		header.setState(XPullHeader.DONE);
		pullRefresh = new XPullRefresh(this, header);
		
		// Overscroll on the scroll view is turned off; XPullRefresh saves this mode and restores
		// it after each pull.
		XUIUtil.getInstance().setOverScrollMode(this, OVER_SCROLL_NEVER);		
	}

	/**
	 * Children go into the column below the header; this needs setup to have run.
	 */
	public void addChild(View child) {
		contentLayout.addView(child);
	}
	
	public void addChild(View child, int index) {
		contentLayout.addView(child, index);	
	}

	public XPullHeader getHeader() {
		return header;
	}

	@Override
	protected void onFinishInflate() {
		// Setup runs only on inflation from XML, and only when the header layout resource exists.
		// addChild depends on it; without it, touches get plain scroll behaviour.
		if (Res.layout.pull_refresh != 0) {
			setupLayout(getContext());
		}
	}

	public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
		// The pull logic is asked first; when it does not claim the gesture, ScrollView's own
		// interception decides.
		if (pullRefresh != null && pullRefresh.onInterceptTouchEvent(event)) {
			return true;
		} else {
			return super.onInterceptTouchEvent(event);
		}
	}

	public void onRefreshComplete(Date lastDate) {
		if (lastDate == null) {
			lastDate = new Date();
		}
		header.onRefreshComplete(lastDate);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Gives a second direct child, when there is one, the scroll view's full new height.
		if (getChildCount() > 1) {
			View child = getChildAt(1);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			lp.height = h;
			child.setLayoutParams(lp);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pullRefresh != null && pullRefresh.onTouchEvent(event)) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	public void setLastDate(Date lastDate) {
		header.setLastDate(lastDate);
	}

	public void setOnRefreshListener(
			XPullRefresh.OnRefreshListener listener) {
		pullRefresh.setOnRefreshListener(listener);
	}

}
