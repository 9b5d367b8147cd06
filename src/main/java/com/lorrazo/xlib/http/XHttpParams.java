/*
 * A lazily created singleton holding the sign key and pass, which setSign replaces together. init
 * only passes the context on to XDevice.
 */
package com.lorrazo.xlib.http;

import android.content.Context;

import com.lorrazo.xlib.util.XDevice;

/**
 * Request parameters that are not part of XConfig: the sign key (group) and sign pass (passcode)
 * that XConnection signs posted bodies with.
 */
public class XHttpParams {
	private static XHttpParams instance = null;

	private String signKey = null;
	private String signPass = null;

	public static synchronized XHttpParams getInstance() {
		if (instance == null) {
			instance = new XHttpParams();
		}
		return instance;
	}

	/**
	 * The device info the request headers carry needs a context.
	 */
	public void init(Context context) {
		XDevice.getInstance().init(context);
	}

	/**
	 * Both values are replaced at once, and null is stored as given.
	 */
	public void setSign(String key, String pass) {
		signKey = key;
		signPass = pass;
	}

	public String getSignKey() {
		return signKey;
	}

	public String getSignPass() {
		return signPass;
	}
}
