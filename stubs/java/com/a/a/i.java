package com.a.a;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the obfuscated Facebook Android SDK's i (Util).
 */
public class i {

	// clearCookies: the stand-in keeps no cookies
	public static void a(Context context) {
	}

	// parseJson: an answer holding an error becomes e
	public static JSONObject b(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.has("error_code")) {
			throw new e(json.optString("error_msg"), json.getInt("error_code"));
		}
		return json;
	}
}
