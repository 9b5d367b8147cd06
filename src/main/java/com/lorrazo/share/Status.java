/*
 * Builds an article from a status JSON object, reading both supported shapes with fallback keys.
 */
package com.lorrazo.share;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.xlib.data.JsonPropSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One weibo (status, repost or comment) of Sina or Tencent, listed like an article: its text as
 * title, the author's name and avatar, and the forward and comment counts in extProps.
 */
public final class Status extends XPSArticle {
	private static final long serialVersionUID = 1L;

	/**
	 * retrieved is true for repost and comment lists, whose quoted weibo is the one being viewed;
	 * otherwise the quoted weibo's text becomes the summary.
	 */
	public void parse(JSONObject json, boolean retrieved) throws JSONException {
		// Sina keeps the author in "user", Tencent on the item itself
		JSONObject user = json.optJSONObject("user");
		// Without a nested user object, the author fields are read from the status itself.
		if (user == null) {
			user = json;
		}
		// The id is the only required key; without it getString throws JSONException and parse
		// fails.
		guid = json.getString("id");
		title = json.optString("text");
		// optString falls back to the second key and gives an empty string when neither key is
		// present; the icon falls back to null instead.
		author = user.optString("screen_name", user.optString("nick"));
		mIconUrl = user.optString("profile_image_url", user.optString("head", null));
		// timestamp is in seconds, so 1000 becomes a Date 1,000,000 ms after the epoch. A missing
		// or unparsable created_at gives an empty or bad string, and parseDate returns null.
		pubDate = json.has("timestamp") ? new Date(json.getLong("timestamp") * 1000) : parseDate(json.optString("created_at"));
		// retweeted_status is used when the key exists; otherwise the quoted status is looked up
		// under source.
		JSONObject quoted = json.optJSONObject(json.has("retweeted_status") ? "retweeted_status" : "source");
		if (!retrieved && quoted != null) {
			summary = quoted.optString("text");
		}
		JSONObject props = new JSONObject();
		// Counts fall back to the second shape's key, then to 0.
		props.put("forward_count", json.optInt("reposts_count", json.optInt("count")));
		props.put("comment_count", json.optInt("comments_count", json.optInt("mcount")));
		// The user == json test picks the shape: a status without a user object takes its source
		// text from from.
		props.put("source", user == json ? json.optString("from") : json.optString("source"));
		extProps = new JsonPropSet(props);
	}

	// Sina's created_at, e.g. "Tue May 31 17:46:55 +0800 2011"
	private static Date parseDate(String text) {
		try {
			// Locale.US lets the English day and month names parse on any device locale; a new
			// format per call shares no state between threads.
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
