/*
 * Fetches a push id on a worker thread. It builds a request from the saved connect URL, the app id
 * and the device id, and passes the trimmed answer to the manager in an Intent extra.
 */
package com.lorrazo.push;

import android.content.Intent;
import android.provider.Settings;

import com.lorrazo.push.common.LogHolder;
import com.lorrazo.push.http.HttpDataService;

import java.net.URLEncoder;

/**
 * Asks the connect URL for the push id of the registered app id on this device and hands it to
 * ServiceManager.handlePushIdCallback.
 */
final class PushIdRunnable implements Runnable {
	private final ServiceManager manager;
	PushIdRunnable(ServiceManager manager) {
		this.manager = manager;
	}
	@Override
	public void run() {
		String url = this.manager.prefs.getString("SETTINGS_CONNECT_URL", null);
		String appId = this.manager.prefs.getString("x_app_id", null);
		// Both preferences are required; without either, nothing is requested and the manager gets
		// no callback.
		if(url == null || appId == null) {
			return;
		}
		try {
			String device = Settings.Secure.getString(this.manager.context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The query string is joined with & when the URL already has a ?, so a URL ending in
			// ?a=1 gets &appid=. String.valueOf keeps a missing device id from reaching URLEncoder
			// as null.
			String pushId = HttpDataService.request(url + (url.indexOf('?') < 0 ? '?' : '&') + "appid=" + URLEncoder.encode(appId, "UTF-8")
					+ "&device=" + URLEncoder.encode(String.valueOf(device), "UTF-8")).trim();
			Intent intent = new Intent();
			// An empty answer is passed on as a null extra, not as an empty id.
			intent.putExtra("x_pushid", pushId.length() > 0 ? pushId : null);
			this.manager.handlePushIdCallback(intent);
		}
		catch(Throwable error) {
			// Any failure, unchecked ones included, is only logged, and the manager gets no
			// callback.
			LogHolder.getLogger().error("PushIdRunnable error: ", error);
		}
	}
}
