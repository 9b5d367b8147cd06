/*
 * Opens the activity's context menu for a tapped form row, first storing that row's icon view in
 * the activity's shared selectedView.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.xps.ViewIds;

final class FormContextMenuListener implements android.view.View.OnClickListener {

	final FormActivity activity;

	FormContextMenuListener(FormActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {

		activity.selectedView = v.findViewById(ViewIds.icon);

		activity.openContextMenu(v);
	}
}
