/*
 * Adds two entry points, and both end in ShareResult.UserInfo.loadFrom: parse wraps a JSONObject
 * in a JsonPropSet, and setProps passes one straight through.
 */
package com.lorrazo.share;

import com.lorrazo.xlib.data.JsonPropSet;

import org.json.JSONObject;

/**
 * The account a share service returns; the same thing as ShareResult.UserInfo.
 */
public class UserInfo extends ShareResult.UserInfo {
	private static final long serialVersionUID = 1L;

	public void parse(JSONObject json) {
		loadFrom(new JsonPropSet(json));
	}

	public void setProps(JsonPropSet props) {
		loadFrom(props);
	}
}
