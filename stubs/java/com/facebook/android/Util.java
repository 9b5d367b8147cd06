package com.facebook.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK's Util: helpers of FacebookSession and FacebookShare.
 */
public class Util {

	// forgets the sign-in's traces on the device at sign-out; the stand-in keeps none
	public static void clearCookies(Context context) {
	}

	// reads an answer of Facebook.request; one holding an error is raised as FacebookError
	public static JSONObject parseJson(String response) throws JSONException {
		// Only error_code is checked here, whereas the SDK also raises on error and error_msg and
		// accepts bare true or false.
		JSONObject json = new JSONObject(response);
		if (json.has("error_code")) {
			throw new FacebookError(json.optString("error_msg"), json.getInt("error_code"));
		}
		return json;
	}
}
