package com.lorrazo.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the push server of com.lorrazo.push (connect type 1, HTTP), on one path:
 * GET ?appid=A&device=D gives the push id of that app on that device (the same id each time);
 * GET ?pushid=P gives a JSON array of the messages of P's app not yet sent to P, each with a
 * receipt_uri; GET ?receipt=M&pushid=P records a receipt; POST ?appid=A with a JSON object
 * queues a message. Lines of content file push/A.json are queued for app A the first time A is seen.
 */
public class PushRoutes implements StubServer.Route {
	public static class Message {
		public int id;
		String app, json;
		final Set<String> sentTo = new HashSet<String>();
	}

	/** app id + "/" + device -> push id */
	final Map<String, String> pushIds = new LinkedHashMap<String, String>();
	/** push id -> app id */
	final Map<String, String> apps = new LinkedHashMap<String, String>();
	final List<Message> queue = new ArrayList<Message>();
	final Set<String> filesRead = new HashSet<String>();
	/** "message id:push id" of every receipt */
	public final List<String> receipts = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public synchronized void handle(StubServer s, StubServer.Call c) throws Exception {
		Map<String, String> q = c.query;
		if ("POST".equals(c.method) && q.containsKey("appid")) {
			c.reply(200, "text/plain", String.valueOf(queue(s, q.get("appid"), c.bodyText()).id));
		} else if (q.containsKey("receipt")) {
			receipts.add(q.get("receipt") + ":" + q.get("pushid"));
			c.reply(200, "text/plain", "ok");
		} else if (q.containsKey("appid")) {
			String key = q.get("appid") + "/" + q.get("device");
			if (!pushIds.containsKey(key)) {
				pushIds.put(key, "p" + (pushIds.size() + 1));
				apps.put(pushIds.get(key), q.get("appid"));
			}
			readFile(s, q.get("appid"));
			c.reply(200, "text/plain", pushIds.get(key));
		} else if (apps.containsKey(q.get("pushid"))) {
			String pushId = q.get("pushid");
			StringBuilder sb = new StringBuilder("[");
			for (Message m : queue)
				if (m.app.equals(apps.get(pushId)) && m.sentTo.add(pushId)) {
					String json = m.json.trim();
					if (!json.contains("\"receipt_uri\""))
						json = "{\"receipt_uri\":\"" + c.base + c.path + "?receipt=" + m.id + "&pushid=" + pushId + "\"," + json.substring(1);
					sb.append(sb.length() > 1 ? "," : "").append(json);
				}
			c.reply(200, "application/json", sb.append(']').toString());
		} else {
			c.reply(404, "text/plain", "unknown push id");
		}
	}

	/** Queues a message (a JSON object) for an app; it gets the app id as its group unless it names one. */
	public synchronized Message queue(StubServer s, String app, String json) throws Exception {
		readFile(s, app);
		Message m = new Message();
		m.id = queue.size() + 1;
		m.app = app;
		json = json.trim();
		m.json = json.contains("\"group\"") ? json : "{\"group\":\"" + app + "\"," + json.substring(1);
		queue.add(m);
		return m;
	}

	void readFile(StubServer s, String app) throws Exception {
		File f = new File(s.content, "push/" + app + ".json");
		if (filesRead.add(app) && f.isFile())
			for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n"))
				if (line.trim().startsWith("{"))
					queue(s, app, line);
	}
}
