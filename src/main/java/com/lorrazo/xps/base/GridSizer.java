/*
 * Computes grid item size, column spacing and view padding from template attributes and screen
 * width, storing the results in public fields for the caller. applyLayout first adds the size
 * increments and reads the column count, then pads the view, scaling the padding for some stretch
 * modes. It then either fits a given item width into the columns or derives the item width from
 * the spacing, and finally shifts the grid right by half the leftover pixels.
 */
package com.lorrazo.xps.base;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xps.XpsApp.AppHelper;

public final class GridSizer {
	public int iconLayoutX = 0;
	public int columnCount = 0;

	public int itemWidth = 0;
	public int itemHeight = 0;
	public int spacing = 0;
	public int remainder = 0;
	public int extraSpace = 0;
	public GridSizer() {
		spacing = AppHelper.getInstance().dipToPx(12);
	}

	public final boolean applyLayout(XAttributeSet attribs, View view) {
		final int stretchMode = attribs.getInt("stretchMode", 0);
		int heightAdd = attribs.getInt("height_add");
		if (heightAdd > 0)
			itemHeight += heightAdd;
		int widthAdd = attribs.getInt("width_add");
		if (widthAdd > 0)
			itemWidth += widthAdd;
		String layout = attribs.getString("iconLayout");
		// iconLayout "3_4" gives iconLayoutX 3 and columnCount 4; a leading underscore or a value
		// without one falls back to colCount.
		if (layout != null && layout.indexOf('_') > 0) {
			int pos = layout.indexOf('_');
			iconLayoutX = Integer.parseInt(layout.substring(0, pos));
			columnCount = Integer.parseInt(layout.substring(pos + 1));
			if (4 == stretchMode) {
				iconLayoutX *= AppHelper.getInstance().getWidthScale();
				columnCount *= AppHelper.getInstance().getHeightScale();
			}
		} else {
			columnCount = attribs.getInt("colCount", columnCount);
			if (4 == stretchMode)
				columnCount *= AppHelper.getInstance().getHeightScale();
		}
		
		Rect rcPadding = new Rect();
		Context ctx = view.getContext();
		rcPadding.top = attribs.getDipToPx(ctx, "topMargin", view.getPaddingTop());
		rcPadding.bottom = attribs.getDipToPx(ctx, "bottomMargin", view.getPaddingBottom());
		// Unless the channel title is hidden, 18 dip are taken off the bottom padding.
		if (!attribs.getBoolean("hideChannelTitle", false))
			rcPadding.bottom -= AppHelper.getInstance().dipToPx(18);
		if (attribs.hasAttribute("gridLeftRightMargin")) {
			rcPadding.left = attribs.getDipToPx(ctx, "gridLeftRightMargin", view.getPaddingLeft());
			rcPadding.right = attribs.getDipToPx(ctx, "gridLeftRightMargin", view.getPaddingRight());
		}
		else if (attribs.getInt("iconLayout_values/itemRectMargin", 0) > 0) {
			rcPadding.left = attribs.getDipToPx(ctx, "iconLayout_values/itemRectMargin", view.getPaddingLeft());
			rcPadding.right = rcPadding.left;
		}
		else {
			rcPadding.left = attribs.getDipToPx(ctx, "leftMargin", view.getPaddingLeft());
			rcPadding.right = attribs.getDipToPx(ctx, "rightMargin", view.getPaddingRight());
		}
		if (1 == stretchMode ||
				2 == stretchMode) {
			rcPadding.left *= AppHelper.getInstance().getWidthScale();
			rcPadding.right *= AppHelper.getInstance().getWidthScale();
			rcPadding.top *= AppHelper.getInstance().getHeightScale();
			rcPadding.bottom *= AppHelper.getInstance().getHeightScale();
		}
		view.setPadding(rcPadding.left, rcPadding.top, rcPadding.right, rcPadding.bottom);

		int gridViewWidth = XDevice.getInstance().getScreenWidth() - rcPadding.left - rcPadding.right;
		if (itemWidth > 0) {
			if (1 == stretchMode) {
				itemWidth *= AppHelper.getInstance().getWidthScale();
				if (itemHeight != 0)
					itemHeight *= AppHelper.getInstance().getWidthScale();
			}
			// This division expects columnCount to be positive by now. For example, a 700 px grid
			// width with 3 columns gives a columnWidth of 233.
			final int columnWidth = gridViewWidth / columnCount;
			spacing = 0;
			if (itemHeight == 0)
				itemHeight = itemWidth;
			if (itemWidth > columnWidth) {
				if (widthAdd > 0) {
					spacing = -widthAdd;
					// With item 300, widthAdd 40 and column 233, overflow is 27, width shrinks to
					// 273 and spacing -40 spreads to -60. With item 260, overflow is -13, width
					// stays 260 and spacing becomes -27, then -40.
					int overflow = itemWidth - widthAdd - columnWidth;
					int width;
					if (overflow > 0)
						width = itemWidth - overflow;
					else {
						width = itemWidth;
						spacing -= overflow;
					}
					if (spacing != 0 && columnCount > 1)
						spacing = spacing * columnCount / (columnCount - 1);
					itemHeight = itemHeight * width / itemWidth;
					itemWidth = width;
				}
				else {
					// Without an increment, the item is shrunk to the column width and its height
					// scaled to match, so 300x300 becomes 233x233.
					itemHeight = itemHeight * columnWidth / itemWidth;
					itemWidth = columnWidth;
				}
			} else if (itemWidth < columnWidth && columnCount > 1) {
				// Spreads spare column space across the gaps: item 200 in 233-px columns gives
				// (33*3)/2 = 49.
				spacing = (columnWidth - itemWidth) * columnCount / (columnCount - 1);
			}
		} else if (spacing > 0) {
			if (2 == stretchMode || 
					3 == stretchMode ||
					1 == stretchMode)
				spacing *= AppHelper.getInstance().getWidthScale();
			// With no item width, spacing fixes the width: (700 - 2*24)/3 = 217 for a 24 px
			// spacing.
			itemWidth = (gridViewWidth -
				(columnCount - 1) * spacing) / columnCount;
			if (itemHeight == 0)
				itemHeight = itemWidth;
		}

		// Skipped for negative spacing, so remainder keeps its previous value.
		if (spacing >= 0) {
			remainder = gridViewWidth -
				itemWidth * columnCount - spacing * (columnCount - 1);
		}
		
		// Example: 700 - 3*200 - 2*49 = 2 leaves a remainder of 2, so the left padding grows by 1;
		// a remainder of 1 is ignored.
		if (remainder > 1) {
			view.setPadding(rcPadding.left + remainder / 2, rcPadding.top, rcPadding.right, rcPadding.bottom);
		}
		return true;
	}
}
