/*
 * Holds a channel guid and, when run on an activity, opens that channel if the service knows it.
 */
package com.lorrazo.xps.activity;

import android.app.Activity;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;

import java.io.Serializable;

/**
 * Runs once on the home page: opens the channel whose guid the intent starting the app named in
 * "x_target" (the target of a push notification).
 */
public final class StartupScript implements Serializable {
	/**
	 * Being Serializable, the script can travel inside an intent extra.
	 */
	private final String target;

	public StartupScript(String target) {
		this.target = target;
	}

	public void run(Activity activity) {
		XPSData data = XPSService.getServiceInstance().getData(XPSData.DATA_CHANNEL, target);
		// An unknown guid gives null data, and then nothing opens.
		if (data != null)
			new XPSDataIntent(activity, data).open(activity);
	}
}
