/*
 * Works on the adapter's lastHolder, the row whose delete button is open. The clicked view's tag
 * must be its BaseViewHolder, and btnDelete must not be null.
 */
package com.lorrazo.xlib.ui.adapter;

import android.view.View;

/**
 * Edit button of a row: opens its delete button, closing the row opened before; a second click
 * on the same row closes it again.
 */
class EditClickListener implements View.OnClickListener {
	final ArrayEditableAdapter adapter;

	EditClickListener(ArrayEditableAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		BaseViewHolder holder = (BaseViewHolder)v.getTag();
		// Read before cancelEditing runs, so the second-click test sees the row's state as it was.
		boolean close = adapter.lastHolder == holder && holder.btnDelete.getVisibility() == View.VISIBLE;
		adapter.cancelEditing();
		adapter.lastHolder = null;
		if (close)
			return;
		if (holder.ivDrag != null)
			holder.ivDrag.setVisibility(View.GONE);
		holder.btnDelete.setVisibility(View.VISIBLE);
		adapter.lastHolder = holder;
	}
}
