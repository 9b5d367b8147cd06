/*
 * Handles a back-button click on a nav bar: an open dialog is dismissed first; otherwise the
 * activity finishes at path depth one or less, or the path pops one level.
 */
package com.lorrazo.xps.bar;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

	final NavBar navBar;

	BackClickListener(NavBar bar) {
		this.navBar = bar;
	}

	@Override
	public final void onClick(View v) {
		if (this.navBar.dialog != null) {
			this.navBar.dialog.dismiss();
		} else if ((this.navBar.navPath == null) || (this.navBar.navPath.getDepth() <= 1)) {
			this.navBar.activity.finish();
		} else {
			this.navBar.navPath.popActivity();
		}

	}
}
