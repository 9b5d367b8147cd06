/*
 * Nav-bar button listener that ends the signature dialog by handing back a result.
 */
package com.lorrazo.xps.dialog;

import android.view.View;

import java.io.File;

/**
 * Confirm in the nav bar: saves the signature and sends its file, or null when nothing was drawn
 * (the PNG is then empty), and closes the dialog.
 */
final class SignConfirmListener implements View.OnClickListener {
	final SignDialog owner;

	SignConfirmListener(SignDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onClick(View v) {
		// saveSign must run first, because the length checked next is that of the file it has just
		// written.
		owner.saveSign();
		// A length of 0 also covers a missing file, since File.length returns 0 then.
		if (new File(owner.filePath).length() > 0)
			owner.sendResult(owner.filePath);
		else
			owner.sendEmptyResult();
		owner.dismiss();
	}
}
