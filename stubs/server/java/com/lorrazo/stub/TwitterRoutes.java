/*
 * Imitates posting a tweet through the Twitter API v2, keeping the posted tweets in memory.
 */
package com.lorrazo.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Twitter API v2 calls of com.lorrazo.share.twitter, under /twitter/ (the app
 * config "url-twitter" points the app there): POST 2/tweets posts {"text"} for the user of the
 * Bearer token. Errors come as {"title", "detail", "status"}: 401 without a token, 400 for an
 * empty text, 403 for a duplicate.
 */
public final class TwitterRoutes {
	/** posted tweets, newest first: {id, text, author (the token)} */
	public static final List<String[]> tweets = new ArrayList<String[]>();
	static final Pattern TEXT = Pattern.compile("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	static void register(StubServer server) {
		server.route("/twitter/", (s, c) -> handle(c));
	}

	static synchronized void handle(StubServer.Call c) {
		String auth = c.headers.get("Authorization");
		// Any non-empty Bearer token counts as a user here, while the real API answers 401 to a
		// token it did not issue.
		String user = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
		if (user.length() == 0) {
			error(c, 401, "Unauthorized");
		} else if ("POST".equals(c.method) && c.rest.equals("2/tweets")) {
			Matcher m = TEXT.matcher(c.bodyText());
			String text = m.find() ? unescape(m.group(1)) : "";
			for (String[] t : tweets)
				if (t[2].equals(user) && t[1].equals(text))
					text = null;
			if (text == null || text.length() == 0) {
				error(c, text == null ? 403 : 400, text == null ? "You are not allowed to create a Tweet with duplicate content." : "text is empty");
				return;
			}
			tweets.add(0, new String[] { String.valueOf(tweets.size() + 1), text, user });
			c.reply(201, "application/json", "{\"data\":" + json(tweets.get(0)) + "}");
		} else {
			error(c, 404, "Not Found");
		}
	}

	static void error(StubServer.Call c, int status, String detail) {
		c.reply(status, "application/json", "{\"title\":" + quote(detail) + ",\"detail\":" + quote(detail) + ",\"status\":" + status + "}");
	}

	static String json(String[] t) {
		return "{\"id\":" + quote(t[0]) + ",\"text\":" + quote(t[1]) + "}";
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray())
			sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
		return sb.append('"').toString();
	}

	static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\\') {
				ch = s.charAt(++i);
				int k = "bfnrt".indexOf(ch);
				if (ch == 'u') {
					ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (k >= 0) {
					ch = "\b\f\n\r\t".charAt(k);
				}
			}
			sb.append(ch);
		}
		return sb.toString();
	}
}
