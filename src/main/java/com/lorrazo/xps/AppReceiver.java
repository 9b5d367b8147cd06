/*
 * Routes the app's two local broadcasts to the service: a return to the foreground asks for an
 * update without forcing it, and a config update makes the service reload its data. Broadcasts
 * that arrive before the service is opened are dropped.
 */
package com.lorrazo.xps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.Res;

/**
 * Back in the foreground after a long pause, the config is checked for updates; once it is
 * updated, the service reloads its channels.
 */
final class AppReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		XPSService service = XPSService.getInstance();
		if (!service.isOpened())
			return;
		if (Res.ACTION_TO_FOREGROUND.equals(intent.getAction()))
			service.update(false);
		else if (Res.ACTION_CONFIG_UPDATED.equals(intent.getAction()))
			service.reloadData();
	}
}
