/*
 * Static helper for starting another app's activity.
 */
package com.lorrazo.xps.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts an outside app: an XPSDataIntent filled by AppHelper.getOpenAppIntent, or a stored target
 * intent.
 */
public final class ExternalOpener {

	/**
	 * Both entry points end in startActivity with the intent exactly as given; this one only
	 * requires an Activity as the context.
	 */
	public static void open(Activity activity, Intent intent) {
		openIntent(activity, intent);
	}

	public static void openIntent(Context context, Intent intent) {
		context.startActivity(intent);
	}
}
