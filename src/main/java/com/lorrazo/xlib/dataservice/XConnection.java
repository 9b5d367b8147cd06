/*
 * Reusable HTTP client whose calls report through the result and message fields instead of
 * throwing. Each public call goes through request, which resets the status, opens the connection,
 * sets the headers, signs POST bodies and checks the status; receive then copies the body from the
 * stored connection. cancel is the only method meant for another thread, and it is permanent:
 * every later call fails as cancelled.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * HTTP client for the content server, with the headers of XHttpHeaders. After each call result is
 * 0 or an error code (65538 cancelled, 65540 bad URL, 69632 HTTP status, 73728 I/O) and message
 * tells why.
 */
public class XConnection {
	public int result = 0;
	public String message = null;

	/**
	 * Set true once any status code comes back, error statuses included.
	 */
	private boolean connected = false;
	/**
	 * Both fields are volatile, so cancel on another thread sees the current connection, and the
	 * reading thread sees the flag.
	 */
	private volatile boolean cancelled = false;
	private volatile HttpURLConnection conn = null;
	/**
	 * Applies to both the connect and the read timeout of later requests, 30 s by default.
	 */
	private int timeout = 30000;
	private String userAgent = null;
	/**
	 * Null until a status arrives; the keys are stored in lower case.
	 */
	private HashMap<String, String> responseHeaders = null;

	/**
	 * True if the last call got an answer from the network.
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Aborts the running request (from another thread) and every later one.
	 */
	public void cancel() {
		// The flag is set before the disconnect, so the I/O error the disconnect causes is
		// reported by fail as a cancel.
		cancelled = true;
		HttpURLConnection c = conn;
		if (c != null) {
			c.disconnect();
		}
	}

	public void setTimeout(int ms) {
		timeout = ms;
	}

	/**
	 * Replaces the configured User-Agent.
	 */
	public void setUserAgent(String agent) {
		userAgent = agent;
	}

	public HashMap<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	/**
	 * GET; null with result 0 when cache says the content is unchanged: before its timeout no
	 * request is made, after it the etag is sent and a 304 answer means unchanged. A 200 answer
	 * updates the cache's etag and timeout (from Expires).
	 */
	public byte[] doGet(String url, XUrlCache cache) {
		// A fresh cache skips the network. Null with result 0 means unchanged, as with a 304
		// answer; a null with a non-zero result is a failure.
		if (cache != null && cache.timeout != null && cache.timeout.after(new Date())) {
			result = 0;
			message = null;
			connected = false;
			return null;
		}
		if (!request(url, "GET", null, null, cache)) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
		if (!receive(out)) {
			return null;
		}
		if (cache != null) {
			// The server's ETag replaces the old one, even with null when it sends none. Without
			// Expires, getExpiration is 0, so timeout becomes null and the next call always goes
			// to the network.
			cache.etag = conn.getHeaderField("ETag");
			long expires = conn.getExpiration();
			cache.timeout = (expires > 0) ? new Date(expires) : null;
		}
		return out.toByteArray();
	}

	/**
	 * POSTs body (may be null) as XML, naming action in the XPS-Action header; returns the answer.
	 */
	public byte[] doPost(String url, String action, byte[] body) {
		// No cache is passed, so every status other than 200, 304 included, is a failure.
		if (!request(url, "POST", action, body, null)) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
		return receive(out) ? out.toByteArray() : null;
	}

	/**
	 * GETs url into localPath (through a ".tmp" file, so a failed download leaves no file).
	 */
	public boolean downloadFile(String url, String localPath) {
		if (!request(url, "GET", null, null, null)) {
			return false;
		}
		File tmp = new File(localPath + ".tmp");
		try {
			// receive closes the file stream, so it is closed before the rename. The target is
			// deleted first so the rename does not run into an existing file. A stream that cannot
			// be created falls into the catch.
			if (receive(new FileOutputStream(tmp))) {
				File file = new File(localPath);
				file.delete();
				return tmp.renameTo(file);
			}
		} catch (Exception e) {
			fail(73728, e.getMessage());
		}
		// Reached after any failure, so a partial file does not remain.
		tmp.delete();
		return false;
	}

	private boolean fail(int code, String msg) {
		// Cancellation overrides the given code and message. The method always returns false, so
		// callers can write return fail(...).
		result = cancelled ? 65538 : code;
		message = cancelled ? "cancel" : msg;
		XLog.getLog().error("XConnection error " + result + ": " + message);
		return false;
	}

	/** Percent-encodes spaces and non-ASCII characters of a URL, as a device's HTTP stack does. */
	private static String escape(String url) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder(url.length());
		// Java bytes are signed, so every byte of a non-ASCII character is negative and passes b
		// <= ' '. For example, "a b" becomes a%20b and é becomes %C3%A9; % is kept, so an already
		// escaped URL is not escaped twice.
		for (byte b : url.getBytes("UTF-8")) {
			if (b <= ' ' || b == 127) {
				// b & 0xff turns the signed byte into 0 to 255 before it is converted to two hex
				// digits.
				sb.append('%').append(XCoder.getInstance().toHexString(b & 0xff, 2).toUpperCase());
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	/**
	 * Sends the request; true when the server answered 200.
	 */
	private boolean request(String url, String method, String action, byte[] body, XUrlCache cache) {
		// The reset makes the fields describe only this call.
		result = 0;
		message = null;
		connected = false;
		responseHeaders = null;
		if (cancelled) {
			return fail(65538, null);
		}
		HttpURLConnection c;
		try {
			// conn is set before any network work, so a cancel from now on can disconnect it.
			c = conn = (HttpURLConnection) new URL(escape(url)).openConnection();
		} catch (Exception e) {
			return fail(65540, "invalid url: " + url);
		}
		try {
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setInstanceFollowRedirects(true);
			c.setRequestMethod(method);
			// The standard headers come first, so the custom User-Agent overrides theirs, and sign
			// can read the XPS-KEY they may set.
			XHttpHeaders.setHeaders(c);
			if (userAgent != null) {
				c.setRequestProperty("User-Agent", userAgent);
			}
			if (cache != null && cache.etag != null) {
				c.setRequestProperty("If-None-Match", cache.etag);
			}
			if ("POST".equals(method)) {
				if (action != null) {
					c.setRequestProperty("XPS-Action", action);
				}
				c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				// Signing and the other headers must come before getOutputStream, because headers
				// cannot be changed once the request has started. A null body still opens and
				// closes the stream, so an empty POST is sent.
				sign(c, body);
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				if (body != null) {
					out.write(body);
				}
				out.close();
			}
			// getResponseCode sends the request and waits for the status.
			int status = c.getResponseCode();
			connected = true;
			responseHeaders = new Headers();
			for (String key : c.getHeaderFields().keySet()) {
				// The status line is stored under a null key and is skipped; repeated headers keep
				// only the value getHeaderField returns.
				if (key != null) {
					responseHeaders.put(key.toLowerCase(), c.getHeaderField(key));
				}
			}
			if (HttpURLConnection.HTTP_NOT_MODIFIED == status && cache != null) {
				// A 304 with a cache is a success with result 0, not a failure; without a cache it
				// falls through to the http 304 error.
				return false;
			}
			if (HttpURLConnection.HTTP_OK != status) {
				return fail(69632, "http " + status);
			}
			return true;
		} catch (Exception e) {
			return fail(73728, e.getMessage());
		}
	}

	/**
	 * XPS-SIGN of a post is the MD5 of the sign pass, XPS key and body, as XHttpHeaders signs GETs
	 * with the URL path. Key and pass come from XHttpParams, else from the config.
	 */
	private void sign(HttpURLConnection c, byte[] body) {
		// A key that is already set is reused. Otherwise it is built as a 14-digit local
		// timestamp, a dash and the sign key, and only when the sign key is not empty. Without
		// both a key and a non-empty pass, no XPS-SIGN header is sent.
		XHttpParams params = XHttpParams.getInstance();
		String key = c.getRequestProperty("XPS-KEY");
		if (key == null && params.getSignKey() != null && params.getSignKey().length() > 0) {
			key = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + params.getSignKey();
			c.setRequestProperty("XPS-KEY", key);
		}
		String pass = params.getSignPass();
		if (pass == null) {
			pass = XDataService.getInstance().getConfig().getStrConfig("passcode");
		}
		if (key != null && pass != null && pass.length() > 0) {
			InputStream in = (body != null) ? new ByteArrayInputStream(body) : null;
			// The digest covers pass + key, then the body bytes.
			c.setRequestProperty("XPS-SIGN", XCoder.getInstance().getMD5(pass + key, in));
		}
	}

	/**
	 * Header names are case-insensitive: they are kept in lower case and looked up in any case.
	 */
	private static class Headers extends HashMap<String, String> {
		private static final long serialVersionUID = 1L;

		@Override
		public String get(Object key) {
			// Lower-cases the key, so get("ETag") finds the stored etag; the key must be a
			// non-null String.
			return super.get(((String) key).toLowerCase());
		}
	}

	/**
	 * Copies the answer body to out and closes both.
	 */
	private boolean receive(OutputStream out) {
		// receive depends on the conn of the last successful request, so it only runs after
		// request returns true.
		InputStream in = null;
		try {
			in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				// The flag is checked after every read, so a cancel stops the copy partway through
				// the body.
				if (cancelled) {
					return fail(65538, null);
				}
				out.write(buffer, 0, n);
			}
			return true;
		} catch (Exception e) {
			return fail(73728, e.getMessage());
		} finally {
			try {
				// Both streams are closed even on failure, and errors while closing are ignored.
				if (in != null) in.close();
				out.close();
			} catch (Exception e) {
			}
		}
	}
}
