/*
 * Extends ItemAdapter's rows with the author of XPSArticle items, skin fonts and hiding icons.
 * When pictures arrive, the list's views are redrawn instead of the data set being changed.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.ViewIds;

/**
 * Rows of posts (weibo comments and forwards) in a list: as ItemAdapter, plus the post's author.
 * A skin styles the texts ("title", "author" fonts), uiParams "iconShowMode" 2 hides the pictures;
 * either may be null. Pictures that arrive later redraw the list's rows.
 */
public class WeiboItemAdapter extends ItemAdapter {
	private final XUiSkin skin;
	private final XAttributeSet uiParams;
	private final ListView listView;

	public WeiboItemAdapter(Context context, XUiSkin skin, XAttributeSet uiParams, ListView listView) {
		super(context);
		this.skin = skin;
		this.uiParams = uiParams;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// Rows whose layout has no author view skip both the author text and its font.
		TextView author = (TextView) row.findViewById(ViewIds.author);
		IXData item = getItemData(position);
		if (author != null && item instanceof XPSArticle)
			author.setText(((XPSArticle) item).author);
		if (skin != null) {
			skin.setFont((TextView) row.findViewById(ViewIds.title), "title", true);
			if (author != null)
				skin.setFont(author, "author", true);
		}
		// Icons are still bound by the base class; this only hides the view afterwards. The row
		// layout must then contain an icon view.
		if (uiParams != null && 2 == uiParams.getInt("iconShowMode"))
			row.findViewById(ViewIds.icon).setVisibility(View.GONE);
		return row;
	}

	@Override
	public void downloadFinish(Object from) {
		// This rebuilds the visible rows so they pick up arrived pictures, without signalling a
		// data change to observers.
		listView.invalidateViews();
	}
}
