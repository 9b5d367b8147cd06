/*
 * Handles clicks on the settings page's nav bar: back closes the page, and any other view logs out
 * and goes back to launch.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.ViewIds;

/**
 * Nav-bar clicks of the settings page: back closes it, the right button (Logout) logs the user
 * out and returns to the launch screen.
 */
final class NavBarListener implements View.OnClickListener {
	final SettingActivity activity;

	NavBarListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (ViewIds.navBack == v.getId()) {
			activity.finish();
		} else {
			XPSService.getInstance().userLogout(true);
			SettingActivity.returnToLaunch(activity);
		}
	}
}
