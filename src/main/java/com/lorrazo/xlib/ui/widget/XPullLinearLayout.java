/*
 * Vertical LinearLayout that places a pull header among its children and passes touches to an
 * XPullRefresh, which reads the gestures and moves the header. The header exists only after
 * createPullRefresh or createPullRefreshIn; getHeader, setLastDate and onRefreshComplete need it.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Date;

public class XPullLinearLayout extends LinearLayout {
	private XPullHeader header;
	private XPullRefresh pullRefresh;

	public XPullLinearLayout(Context context) {
		super(context);
		initLayout();
	}

	public XPullLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}
	
	private void initLayout() {
		setOrientation(VERTICAL);
		pullRefresh = new XPullRefresh();
	}	

	/**
	 * The header starts hidden and done; passing this layout as content lets XPullRefresh use its
	 * first AdapterView child, if any, for the top check.
	 */
	private void setupHeader(Context context, int index) {
		header = new XPullHeader();
		View v = header.create(context);
		addView(v, index);
		header.pull(0, false);
		header.setState(XPullHeader.DONE);

		pullRefresh.setHeader(header);
		pullRefresh.setContentView(this);
	}

	public void createPullRefresh() {
		setupHeader(getContext(), 0);
	}

	public void createPullRefreshIn(int index) {
		setupHeader(getContext(), index);
	}

	public XPullHeader getHeader() {
		return header;
	}
	
	/**
	 * Interception is left wholly to the pull logic, which claims the gesture once a downward pull
	 * starts.
	 */
	public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
		return pullRefresh.onInterceptTouchEvent(event);
	}

	public void onRefreshComplete(Date lastDate) {
		if (lastDate == null) {
			lastDate = new Date();
		}
		header.setLastDate(lastDate);
		header.setState(XPullHeader.DONE);
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With exactly header and content as children, a content child that matches parent or had
		// the old full height is resized to the new height, so it fills the view with the header
		// above it.
		if (2 == getChildCount()) {
			View child = getChildAt(1);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
			if (LayoutParams.MATCH_PARENT==lp.height || lp.height==oldh) {
				lp.height = h;
				child.setLayoutParams(lp);
			}			
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pullRefresh.onTouchEvent(event)) {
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
