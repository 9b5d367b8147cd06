/*
 * Sends the data of the tapped row as the owning dialog's result and then closes the dialog;
 * position indexes the adapter's current items.
 */
package com.lorrazo.xps.dialog;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
	final ItemListDialog owner;
	
	ItemClickListener(ItemListDialog dialog) {
		owner = dialog;
	}
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		owner.sendResult(owner.adapter.getItemData(position));
		owner.dismiss();
	}
}
