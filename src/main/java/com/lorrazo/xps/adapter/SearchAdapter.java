/*
 * A BaseAdapter with one plain text row per XItem, showing its Name field. A null list counts as
 * empty.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.xlib.data.XItem;

import java.util.List;

/**
 * List adapter of the search dialog: one row per XItem, showing its name.
 */
public final class SearchAdapter extends BaseAdapter {
	private final Context context;
	private List items;

	public SearchAdapter(Context context) {
		this.context = context;
	}

	public final void setItems(List items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Called only for positions below getCount, so the list is not null here.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids are stable only while the list is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// simple_list_item_1 is a single TextView, which is why the cast works for new and
		// recycled rows.
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
		view.setText(((XItem) items.get(position)).Name);
		return view;
	}
}
