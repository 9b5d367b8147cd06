package com.a.a;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the obfuscated Facebook Android SDK's i: helpers of FacebookSession and
 * FacebookShare.
 */
public class i {

	// forgets the sign-in's traces on the device at sign-out; the stand-in keeps none
	public static void a(Context context) {
	}

	// reads an answer of b.a(Bundle); one holding an error is raised as e
	public static JSONObject b(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.has("error_code")) {
			throw new e(json.optString("error_msg"), json.getInt("error_code"));
		}
		return json;
	}
}
