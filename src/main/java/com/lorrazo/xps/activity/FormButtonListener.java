/*
 * Handles clicks on a form's buttons: it first points the activity's selectedView at the button's
 * row, then acts by the field type in the button's tag. Picture requests use the field type as the
 * request code, which FormActivity.onActivityResult checks before copying the result into that
 * row.
 */
package com.lorrazo.xps.activity;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.lib.XPSService;

/**
 * The buttons of a form, by the field in their tag: submit posts, register opens the register
 * form, photo and camera pick or take a picture for the button's row.
 */
final class FormButtonListener implements View.OnClickListener {

	final FormActivity activity;

	FormButtonListener(FormActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		XPSFormField field = (XPSFormField) v.getTag();
		// Set before any branch so that a picture result lands in this row.
		activity.selectedView = (View) v.getParent();
		if (XPSFormField.TYPE_SUBMIT == field.type) {
			activity.submit();
		} else if (XPSFormField.TYPE_REGISTER == field.type) {
			XPSForm register = XPSService.getInstance().getForm(XPSForm.GUID_REGISTER);
			if (register != null)
				new XPSDataIntent(activity, register).open(activity);
		} else if (XPSFormField.TYPE_CAMERA == field.type) {
			activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), field.type);
		} else {
			activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), field.type);
		}
	}
}
