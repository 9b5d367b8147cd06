/*
 * Turns an update notification into a local broadcast: when dataDidUpdated reports a change, a
 * Res.ACTION_CONFIG_UPDATED intent is sent through LocalBroadcastManager with the service's
 * context, while the fail and finish callbacks do nothing.
 */
package com.lorrazo.lib;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.util.XException;

class ConfigUpdateListener implements XPSDataListener.UpdatedListener
{
	final XPSService service;
	
	ConfigUpdateListener(XPSService xpsService)
	{
		service = xpsService;
	}
	
	@Override
	public void dataDidFail(XException e) {
	}

	@Override
	public void dataDidFinish(int result) {
	}

	@Override
	public void dataDidUpdated(boolean updated) {
		if (updated)
		{
			Intent i = new Intent(Res.ACTION_CONFIG_UPDATED);
			LocalBroadcastManager b = LocalBroadcastManager.getInstance(service.getContext());
			b.sendBroadcast(i);
		}
	}
	
}
