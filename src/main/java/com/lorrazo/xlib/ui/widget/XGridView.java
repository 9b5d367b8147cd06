/*
 * GridView that can measure to its full content height instead of scrolling, and can spread a
 * fixed number of rows evenly by deriving the vertical spacing from its height.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class XGridView extends GridView {
	boolean autoVerticalSpacing=false;
	int rowCount=0;
	int itemHeight=0;
	boolean disableScroll=false;

	public XGridView(Context context) {
		super(context);
	}

	public XGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// large AT_MOST height lets the grid lay out all its rows
		if(disableScroll)heightMeasureSpec=MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(autoVerticalSpacing && h!=oldh) {
			// Leftover height after padding and rowCount rows is split over the rowCount-1 gaps:
			// height 500, padding 10 on each side and 4 rows of 100 give 80/3 = 26. Recomputed
			// only when the height changes.
			int totalSpace=h-getPaddingTop()-getPaddingBottom()-(rowCount)*itemHeight;
			if(totalSpace!=0 && rowCount>1)
				setVerticalSpacing(totalSpace/(rowCount-1));
			else
				setVerticalSpacing(0);
		}
	}

	/**
	 * A non-positive count or item height turns the automatic spacing off.
	 */
	public void setAutoVerticalSpacing(int rowCount,int itemHeight) {
		if(rowCount>0 && itemHeight>0) {
			this.autoVerticalSpacing=true;
			this.rowCount=rowCount;
			this.itemHeight=itemHeight;
		} else
			this.autoVerticalSpacing=false;
	}

	public void setDisableScroll(boolean disableScroll) {
		this.disableScroll = disableScroll;
	}
}
