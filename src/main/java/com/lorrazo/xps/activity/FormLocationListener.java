/*
 * Runs a two-step location check posted on the activity's handler. On a first run it takes the
 * last known GPS fix, else the network fix, and hands it to the activity's location listener. With
 * neither, it sets waitingForFix and reposts the activity's locationRunnable. The next run sees
 * the flag, reports a timeout and removes updates if the activity is still locating, then clears
 * the flag.
 */
package com.lorrazo.xps.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

final class FormLocationListener implements Runnable {

	final FormActivity activity;

	boolean	waitingForFix;

	FormLocationListener(FormActivity activity) {
		this.activity = activity;
		waitingForFix = false;
	}

	@Override
	public final void run() {

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {

			if (!waitingForFix) {

				// 先试快速定位的gps还是大范围的network
				Location location = locationManager.getLastKnownLocation("gps");
				if (location == null) {
					location = locationManager.getLastKnownLocation("network");
				}

				if (location == null) {

					// 30秒后再检查
					waitingForFix = true;
					activity.handler.postDelayed(activity.locationRunnable, 30000L);

				} else {

					// 已经获取
					activity.locationListener.onLocationChanged(location);
				}
			} else {

				// 超时，去除监听
				if (activity.isLocating) {
					activity.onLocationTimeout();
					locationManager.removeUpdates(activity.locationListener);
				}
				waitingForFix = false;
			}
		}
	}
}
