/*
 * Answers the stub SDK's Tencent Weibo API calls from in-memory users and tweets instead of
 * Tencent's servers. Any access token longer than one character passes the sign-in check. An
 * openid not seen before becomes a new user, named from the current user count, where the real API
 * refuses a token it did not issue with a sign-in error.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the Tencent Weibo SDK stand-in: the API the app calls, over weibos (type 1), forwards
 * (type 2) and comments (type 7) held in memory. Answers have the API's form
 * {"ret", "msg", "data"}; ret 3 means the sign-in is not valid. A user is made for each openid the
 * first time it signs a request.
 */
final class TencentStore {
	private static final HashMap<String, JSONObject> users = new HashMap<String, JSONObject>();
	// newest first
	private static final ArrayList<JSONObject> tweets = new ArrayList<JSONObject>();
	private static long lastId = 5000;

	private static String answer(int ret, String msg, Object data) throws Exception {
		return new JSONObject().put("ret", ret).put("msg", msg).put("data", data == null ? JSONObject.NULL : data).toString();
	}

	private static JSONObject me(OAuthV2 oauth) throws Exception {
		if (oauth == null || oauth.getAccessToken() == null || oauth.getAccessToken().length() <= 1) {
			return null;
		}
		JSONObject user = users.get(oauth.getOpenid());
		if (user == null) {
			user = new JSONObject().put("openid", oauth.getOpenid()).put("name", "user" + users.size())
				.put("nick", "User " + users.size()).put("head", "").put("introduction", "");
			users.put(oauth.getOpenid(), user);
		}
		return user;
	}

	static synchronized String post(OAuthV2 oauth, String content, String reid, int type) throws Exception {
		JSONObject me = me(oauth);
		if (me == null) {
			return answer(3, "check sign error", null);
		}
		if (content == null || content.length() == 0) {
			return answer(1, "content is empty", null);
		}
		long now = System.currentTimeMillis() / 1000;
		JSONObject tweet = new JSONObject(me.toString()).put("id", String.valueOf(++lastId)).put("text", content)
			.put("origtext", content).put("timestamp", now).put("type", type).put("from", "stub");
		if (reid != null) {
			JSONObject source = new JSONObject().put("id", reid);
			for (JSONObject one : tweets) {
				source = one.getString("id").equals(reid) ? one : source;
			}
			tweet.put("source", source);
		}
		tweets.add(0, tweet);
		return answer(0, "ok", new JSONObject().put("id", tweet.getString("id")).put("time", now));
	}

	static synchronized String reCount(OAuthV2 oauth, String ids) throws Exception {
		if (me(oauth) == null) {
			return answer(3, "check sign error", null);
		}
		JSONObject data = new JSONObject();
		for (String id : ids.split(",")) {
			data.put(id, new JSONObject().put("count", replies(id, "0").size()).put("mcount", replies(id, "1").size()));
		}
		return answer(0, "ok", data);
	}

	/** flag 0: forwards of rootid, 1: its comments, 2: both. */
	static synchronized String reList(OAuthV2 oauth, String flag, String rootid, String reqnum) throws Exception {
		if (me(oauth) == null) {
			return answer(3, "check sign error", null);
		}
		return page(replies(rootid, flag), "0", null, reqnum);
	}

	static synchronized String userInfo(OAuthV2 oauth, String name, String openid) throws Exception {
		JSONObject me = me(oauth);
		if (me == null) {
			return answer(3, "check sign error", null);
		}
		for (JSONObject user : users.values()) {
			if (name == null && openid == null ? user == me : user.getString("name").equals(name) || user.getString("openid").equals(openid)) {
				return answer(0, "ok", new JSONObject(user.toString()).put("tweetnum", by(user).size()));
			}
		}
		return answer(4, "user not found", null);
	}

	/** Weibos of the users named (comma lists of names or openids), or of the signed-in user. */
	static synchronized String timeline(OAuthV2 oauth, String pageflag, String reqnum, String lastid, String names,
			String openids) throws Exception {
		JSONObject me = me(oauth);
		if (me == null) {
			return answer(3, "check sign error", null);
		}
		List<String> wanted = Arrays.asList(((names == null ? "" : names) + "," + (openids == null ? "" : openids)).split(","));
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject user : users.values()) {
			if (wanted.contains(user.getString("name")) || wanted.contains(user.getString("openid")) || names == null && openids == null && user == me) {
				list.addAll(by(user));
			}
		}
		return page(list, pageflag, lastid, reqnum);
	}

	private static ArrayList<JSONObject> by(JSONObject user) throws Exception {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject one : tweets) {
			if (one.getString("openid").equals(user.getString("openid"))) {
				list.add(one);
			}
		}
		return list;
	}

	private static ArrayList<JSONObject> replies(String id, String flag) throws Exception {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject one : tweets) {
			int type = one.getInt("type");
			if (one.has("source") && one.getJSONObject("source").getString("id").equals(id)
					&& (type == 2 && !flag.equals("1") || type == 7 && !flag.equals("0"))) {
				list.add(one);
			}
		}
		return list;
	}

	// pageflag 0: the newest reqnum; 1: the reqnum after lastid
	private static String page(ArrayList<JSONObject> all, String pageflag, String lastid, String reqnum) throws Exception {
		JSONArray info = new JSONArray();
		boolean take = !"1".equals(pageflag);
		for (JSONObject one : all) {
			if (take && info.length() < Integer.parseInt(reqnum)) {
				JSONObject item = new JSONObject(one.toString());
				info.put(item.put("count", replies(item.getString("id"), "0").size()).put("mcount", replies(item.getString("id"), "1").size()));
			}
			take = take || one.getString("id").equals(lastid);
		}
		return answer(0, "ok", new JSONObject().put("info", info).put("totalnum", all.size()));
	}
}
