package com.weibo.net;

import java.util.ArrayList;

/**
 * Stand-in for the Sina Weibo Android SDK's WeiboParameters (com.weibo.net): request parameters
 * in the order they were added.
 */
public class WeiboParameters {
	final ArrayList<String> keys = new ArrayList<String>();
	final ArrayList<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	String getValue(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}
}
