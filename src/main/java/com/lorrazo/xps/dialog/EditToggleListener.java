/*
 * On each click, toggles the owning dialog's adapter between edit and normal mode and relabels the
 * nav bar button to match: done while editing, edit otherwise.
 */
package com.lorrazo.xps.dialog;

import android.view.View;

import com.lorrazo.xps.StringIds;

final class EditToggleListener implements View.OnClickListener {
	final ItemListDialog owner;
	
	EditToggleListener(ItemListDialog dialog) {
		owner = dialog;
	}
	@Override
	public final void onClick(View v) {
		if ( owner.adapter.isEditMode() ) {
			owner.adapter.setEditMode(false);
			owner.getNavBar().setButton(owner.getContext().getString(StringIds.edit), 0);
		} else {
			owner.adapter.setEditMode(true);
			owner.getNavBar().setButton(owner.getContext().getString(StringIds.done), 0);
		}
	}
}
