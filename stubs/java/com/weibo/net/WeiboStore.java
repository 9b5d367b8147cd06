/*
 * Answers Weibo API paths from in-memory users, statuses and comments instead of Sina's servers.
 * Any non-empty access_token is accepted, and an unknown one becomes a new user, where the real
 * API refuses a token it did not issue with an auth error.
 */
package com.weibo.net;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the Sina Weibo SDK stand-in: the Weibo API the app calls, over statuses, reposts and
 * comments held in memory. A user is made for each access token the first time it is used.
 */
final class WeiboStore {
	private static final HashMap<String, JSONObject> users = new HashMap<String, JSONObject>();
	// newest first
	private static final ArrayList<JSONObject> statuses = new ArrayList<JSONObject>();
	private static final ArrayList<JSONObject> comments = new ArrayList<JSONObject>();
	private static long lastId = 1000;

	static synchronized String call(String api, WeiboParameters params) throws WeiboException {
		try {
			return answer(api, params).toString();
		} catch (JSONException e) {
			throw new WeiboException(10001, e.getMessage());
		}
	}

	private static Object answer(String api, WeiboParameters params) throws JSONException, WeiboException {
		String token = params.getValue("access_token");
		if (token == null || token.length() == 0) {
			throw new WeiboException(21301, "auth faild");
		}
		JSONObject me = users.get(token);
		if (me == null) {
			me = new JSONObject().put("id", ++lastId).put("idstr", String.valueOf(lastId))
				.put("screen_name", "user" + lastId).put("profile_image_url", "").put("description", "");
			users.put(token, me);
		}
		String id = params.getValue("id");
		if (api.equals("account/get_uid.json")) {
			return new JSONObject().put("uid", me.getLong("id"));
		} else if (api.equals("users/show.json")) {
			JSONObject user = findUser(params);
			return new JSONObject(user.toString()).put("statuses_count", listOf("user", user, statuses).length());
		} else if (api.equals("statuses/user_timeline.json")) {
			return page(listOf("user", findUser(params), statuses), params, "statuses");
		} else if (api.equals("statuses/repost_timeline.json")) {
			return page(listOf("retweeted_status", new JSONObject().put("id", id), statuses), params, "reposts");
		} else if (api.equals("comments/show.json")) {
			return page(listOf("status", new JSONObject().put("id", id), comments), params, "comments");
		} else if (api.equals("statuses/count.json")) {
			JSONArray counts = new JSONArray();
			for (String one : params.getValue("ids").split(",")) {
				counts.put(withCounts(new JSONObject().put("id", one)));
			}
			return counts;
		} else if (api.equals("statuses/update.json") || api.equals("statuses/repost.json")) {
			String text = params.getValue("status");
			if (text == null || text.length() == 0) {
				throw new WeiboException(10016, "miss required parameter (status)");
			}
			JSONArray own = listOf("user", me, statuses);
			if (id == null && own.length() > 0 && text.equals(own.getJSONObject(0).getString("text"))) {
				throw new WeiboException(20019, "repeated weibo text");
			}
			JSONObject status = item(text, me);
			if (id != null) {
				status.put("retweeted_status", target(id));
			}
			statuses.add(0, status);
			return status;
		} else if (api.equals("comments/create.json")) {
			String text = params.getValue("comment");
			if (text == null || text.length() == 0) {
				throw new WeiboException(10016, "miss required parameter (comment)");
			}
			JSONObject comment = item(text, me).put("status", target(id));
			comments.add(0, comment);
			return comment;
		}
		throw new WeiboException(10020, "api not found: " + api);
	}

	private static JSONObject item(String text, JSONObject user) throws JSONException {
		return new JSONObject().put("id", ++lastId).put("idstr", String.valueOf(lastId)).put("text", text).put("source", "stub")
			.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date())).put("user", user);
	}

	// the status with that id, or just its id when it was not posted here
	private static JSONObject target(String id) throws JSONException {
		for (JSONObject s : statuses) {
			if (s.getString("id").equals(id)) {
				return s;
			}
		}
		return new JSONObject().put("id", id);
	}

	private static JSONObject findUser(WeiboParameters params) throws JSONException, WeiboException {
		for (JSONObject user : users.values()) {
			if (user.getString("idstr").equals(params.getValue("uid"))
					|| user.getString("screen_name").equals(params.getValue("screen_name"))) {
				return user;
			}
		}
		throw new WeiboException(20003, "user does not exists");
	}

	// items whose field (author, quoted status) has the id of match, newest first, with their counts
	private static JSONArray listOf(String field, JSONObject match, ArrayList<JSONObject> from) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject one : matching(field, match.getString("id"), from)) {
			list.put(withCounts(new JSONObject(one.toString())));
		}
		return list;
	}

	private static ArrayList<JSONObject> matching(String field, String id, ArrayList<JSONObject> from) throws JSONException {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject one : from) {
			JSONObject ref = one.optJSONObject(field);
			if (ref != null && ref.getString("id").equals(id)) {
				list.add(one);
			}
		}
		return list;
	}

	private static JSONObject withCounts(JSONObject status) throws JSONException {
		int reposts = matching("retweeted_status", status.getString("id"), statuses).size();
		int replies = matching("status", status.getString("id"), comments).size();
		return status.has("text") ? status.put("reposts_count", reposts).put("comments_count", replies)
			: status.put("reposts", reposts).put("comments", replies);
	}

	// count items, from max_id down or from page (1-based)
	private static JSONObject page(JSONArray all, WeiboParameters params, String name) throws JSONException {
		String count = params.getValue("count"), page = params.getValue("page"), maxId = params.getValue("max_id");
		int size = count == null ? 20 : Integer.parseInt(count);
		int from = page == null ? 0 : (Integer.parseInt(page) - 1) * size;
		JSONArray list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject one = all.getJSONObject(i);
			if (maxId != null && one.getLong("id") > Long.parseLong(maxId) || from-- > 0) {
				continue;
			}
			if (list.length() < size) {
				list.put(one);
			}
		}
		return new JSONObject().put(name, list).put("total_number", all.length());
	}
}
