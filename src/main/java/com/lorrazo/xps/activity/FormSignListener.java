/*
 * Opens a signature dialog for a tapped form button, saving the image as sign.png in the service's
 * cache path. selectedView is set to the button's parent row, and the result returns to the
 * activity with request code 3.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.dialog.SignDialog;

final class FormSignListener implements View.OnClickListener {

	final FormActivity activity;

	FormSignListener(FormActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {

		activity.selectedView = (View) v.getParent();

		// 签名图片路径
		String signFile = XPSService.getInstance().getConfig().getCachePath() + "sign.png";

		// 签名对话框
		SignDialog signDialog = new SignDialog(activity, signFile);
		signDialog.setRequestCode(3);
		signDialog.setCallback(activity);
		signDialog.show();
	}
}
