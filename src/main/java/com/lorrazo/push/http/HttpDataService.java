/*
 * Started service that owns one polling thread. Each start command either creates the thread or
 * wakes it, and onDestroy stops it. Each round reads the connect URL and push id from the x_push
 * preferences, fetches a JSON array of messages and posts a notification for each one that
 * PushItem.show accepts. The static request method is also used by the push id and receipt
 * runnables.
 */
package com.lorrazo.push.http;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorrazo.push.PushItem;
import com.lorrazo.push.common.LogHolder;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Connect type 1: polls the connect URL for the messages of this app's push id and shows each
 * one as a notification. A start command polls at once, else every POLL_INTERVAL ms.
 */
public class HttpDataService extends Service implements Runnable {
	private static final XLog logger = LogHolder.getLogger();
	/**
	 * 5 × 60 × 1000 = 300000 ms, so 5 minutes between rounds.
	 */
	private static final int POLL_INTERVAL = 5 * 60 * 1000;
	private Thread thread = null;

	/**
	 * GETs the url and returns the answer as UTF-8 text.
	 */
	public static String request(String url) throws IOException {
		// Both timeouts are 30 s. A status other than 200 throws IOException with the code and
		// URL, and the finally block disconnects even when reading fails.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		try {
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + ": " + url);
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			byte[] buf = new byte[1024];
			// Reads in 1 KB chunks until read returns -1, then decodes all the bytes as UTF-8 at
			// once, so multi-byte characters split across chunks are not broken.
			for(int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		}
		finally {
			con.disconnect();
		}
	}
	/**
	 * synchronized gives the monitor that notify requires. A later start wakes the waiting thread
	 * so a poll runs at once instead of after the interval. START_STICKY asks the system to
	 * recreate the service after it is killed.
	 */
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		if(this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}
		else {
			this.notify();
		}
		return START_STICKY;
	}
	@Override
	public synchronized void onDestroy() {
		// Clearing the field ends the loop condition, and the interrupt breaks a running wait with
		// InterruptedException.
		if(this.thread != null) {
			this.thread.interrupt();
			this.thread = null;
		}
		super.onDestroy();
	}
	@Override
	public void run() {
		try {
			// The loop runs only while this thread is the one in the field, so after onDestroy or
			// a replacement thread the old one stops after its current round.
			while(this.thread == Thread.currentThread()) {
				this.poll();
				synchronized(this) {
					// Waiting inside synchronized(this) lets the notify from onStartCommand end
					// the wait early.
					this.wait(POLL_INTERVAL);
				}
			}
		}
		catch(InterruptedException e) {
		}
	}
	private void poll() {
		SharedPreferences prefs = this.getSharedPreferences("x_push", MODE_PRIVATE);
		String url = prefs.getString("SETTINGS_CONNECT_URL", null);
		String pushId = prefs.getString("x_push_id", null);
		if(url == null || pushId == null) {
			return;
		}
		PowerManager.WakeLock lock = null;
		// An optional partial wake lock keeps the CPU awake for the request and the notifications;
		// the finally block releases it.
		if(prefs.getBoolean("SETTINGS_WAKE_LOCK", false)) {
			lock = ((PowerManager) this.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XPush");
			lock.acquire();
		}
		try {
			// The answer must be a JSON array; if it fails to parse, the round is logged and
			// skipped.
			JSONArray messages = new JSONArray(request(url + (url.indexOf('?') < 0 ? '?' : '&') + "pushid=" + URLEncoder.encode(pushId, "UTF-8")));
			NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			for(int i = 0; i < messages.length(); i++) {
				PushItem item = new PushItem();
				item.parseJson(messages.getJSONObject(i));
				Notification note = new Notification();
				if(item.show(this, note)) {
					// The item's requestCode is the notification id, so a new message with the
					// same code replaces the shown one.
					manager.notify(item.requestCode(), note);
					item.playSound(this);
				}
			}
		}
		catch(Throwable error) {
			// An error on one element also skips the rest of the array for this round.
			logger.error("HttpDataService.poll error: ", error);
		}
		finally {
			if(lock != null) {
				lock.release();
			}
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; it cannot be bound.
		return null;
	}
}
