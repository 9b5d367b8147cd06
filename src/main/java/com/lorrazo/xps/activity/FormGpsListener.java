/*
 * Forwards every fix to FormActivity.onLocation, which removes this listener after the first;
 * status and provider changes are ignored.
 */
package com.lorrazo.xps.activity;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Location updates for the GPS fields of a form: the first fix is taken.
 */
final class FormGpsListener implements LocationListener {

	final FormActivity activity;

	FormGpsListener(FormActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onLocationChanged(Location location) {
		activity.onLocation(location);
	}

	/**
	 * Status and provider changes need no handling here.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
