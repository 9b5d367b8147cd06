/*
 * Returns the item at the tapped position as the dialog's result, taken from the filtered matches
 * when there are any, and then closes the dialog.
 */
package com.lorrazo.xps.dialog;

import android.view.View;
import android.widget.AdapterView;

final class SearchItemClickListener implements AdapterView.OnItemClickListener {
	final SearchDialog owner;

	SearchItemClickListener(SearchDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		owner.sendResult(owner.getItem(position));
		owner.dismiss();
	}
}
