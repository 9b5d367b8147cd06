package com.lorrazo.stub;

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
 * receipt_uri; GET ?receipt=M&pushid=P records a receipt; POST ?appid=A with a JSON object (or
 * queue(app, json)) queues a message.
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
	/** "message id:push id" of every receipt */
	public final List<String> receipts = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public synchronized void handle(StubServer s, StubServer.Call c) throws Exception {
		Map<String, String> q = c.query;
		if ("POST".equals(c.method) && q.containsKey("appid")) {
			c.reply(200, "text/plain", String.valueOf(queue(q.get("appid"), c.bodyText()).id));
		} else if (q.containsKey("receipt")) {
			receipts.add(q.get("receipt") + ":" + q.get("pushid"));
			c.reply(200, "text/plain", "ok");
		} else if (q.containsKey("appid")) {
			String key = q.get("appid") + "/" + q.get("device");
			if (!pushIds.containsKey(key)) {
				pushIds.put(key, "p" + (pushIds.size() + 1));
				apps.put(pushIds.get(key), q.get("appid"));
			}
			c.reply(200, "text/plain", pushIds.get(key));
		} else if (apps.containsKey(q.get("pushid"))) {
			String pushId = q.get("pushid");
			StringBuilder sb = new StringBuilder("[");
			for (Message m : queue)
				if (m.app.equals(apps.get(pushId)) && m.sentTo.add(pushId))
					sb.append(sb.length() > 1 ? "," : "").append("{\"receipt_uri\":\"" + c.base + c.path + "?receipt=" + m.id + "&pushid=" + pushId + "\"," + m.json.substring(1));
			c.reply(200, "application/json", sb.append(']').toString());
		} else {
			c.reply(404, "text/plain", "unknown push id");
		}
	}

	/** Queues a message (a JSON object) for an app, with the app id as its group. */
	public synchronized Message queue(String app, String json) {
		Message m = new Message();
		m.id = queue.size() + 1;
		m.app = app;
		m.json = "{\"group\":\"" + app + "\"," + json.trim().substring(1);
		queue.add(m);
		return m;
	}
}
