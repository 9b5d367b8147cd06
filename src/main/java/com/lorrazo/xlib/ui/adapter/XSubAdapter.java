package com.lorrazo.xlib.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * <p> XSubAdapter, a simple sub adapter </p> 
 */
public class XSubAdapter extends BaseAdapter{
	BaseAdapter adapter;
	int offset = 0;
	int count = 0;
	
	public XSubAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public int getCount() {
		// Clamps count to the wrapped adapter without storing it. With offset 10, count 10 and
		// 15 items, it is 5 until the adapter grows; with fewer than 10 items it is 0.
		if (offset + count > adapter.getCount()) {
			return Math.max(adapter.getCount() - offset, 0);
		}
		return count;
	}

	@Override
	public Object getItem(int pos) {
		return adapter.getItem(offset + pos);
	}

	@Override
	public long getItemId(int pos) {
		return adapter.getItemId(offset + pos);
	}
	
	/**
	 * Maps a local position to the wrapped adapter's position.
	 */
	public int getItemPosition(int pos) {
		return offset + pos;
	}

	@Override
	public View getView(int pos, View convertview, ViewGroup parent) {
		return adapter.getView(offset + pos, convertview, parent);
	}

	/**
	 * end is exclusive: subAdapter(2, 5) exposes positions 2, 3 and 4.
	 */
	public void subAdapter(int start, int end) {
		this.offset = start;
		this.count = end-start;
	}
}
