/*
 * Opens a search dialog for a tapped form field, listing that field's options under its
 * description. selectedView marks the field, and the result comes back to the activity with
 * request code 4.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.info.XPSFormField;
import com.lorrazo.xps.dialog.SearchDialog;

final class FormFieldClickListener implements View.OnClickListener {

	final FormActivity activity;

	FormFieldClickListener(FormActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {

		activity.selectedView = v;
		XPSFormField f = (XPSFormField) activity.fieldMap.get(v);

		SearchDialog searchDialog = new SearchDialog(activity, f.desc, f.getOptionList());
		searchDialog.setRequestCode(4);
		searchDialog.setCallback(activity);
		searchDialog.show();
	}
}
