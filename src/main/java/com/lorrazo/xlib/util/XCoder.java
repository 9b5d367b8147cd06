/*
 * A lazily created singleton of stateless helpers. The MD5 and Base64 helpers read through
 * 4096-byte buffers and return null after logging any failure. The cipher pair builds a new AES
 * cipher per call from the key string, so encrypt and decrypt need the same key to round-trip.
 */
package com.lorrazo.xlib.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and encodings of the app's data: MD5 hex, Base64, XML text, colours, and the reversible
 * encryption of stored values (AES keyed by the MD5 of a key string, Base64 text).
 */
public class XCoder {
	private static XCoder instance = null;

	public static synchronized XCoder getInstance() {
		if (instance == null) {
			instance = new XCoder();
		}
		return instance;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 text; null counts as empty.
	 */
	public String getMD5(String text) {
		return getMD5(text, null);
	}

	/**
	 * MD5 of the prefix followed by the whole stream (which may be null).
	 */
	public String getMD5(String prefix, InputStream body) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (prefix != null) {
				md.update(prefix.getBytes("UTF-8"));
			}
			if (body != null) {
				byte[] b = new byte[4096];
				int n;
				// Reads to the end of the stream, and the stream is left open.
				while ((n = body.read(b)) > 0) {
					md.update(b, 0, n);
				}
			}
			StringBuilder sb = new StringBuilder(32);
			for (byte d : md.digest()) {
				// d & 0xff turns the signed byte into 0 to 255, padded to two digits: -1 gives
				// "ff" and 10 gives "0a", for 32 characters in all.
				sb.append(toHexString(d & 0xff, 2));
			}
			return sb.toString();
		} catch (Exception e) {
			XLog.getLog().error("XCoder.getMD5 error: ", e);
			return null;
		}
	}

	public String base64Encode(String text) {
		try {
			// NO_WRAP keeps the result on one line. Null text or any error gives null.
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Base64 of the file's content, or null when it cannot be read.
	 */
	public String base64Encode(File file) {
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
			in.close();
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			XLog.getLog().error("XCoder.base64Encode error: " + file, e);
			return null;
		}
	}

	public String encodeXml(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Any other character, including non-ASCII, is copied unchanged.
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * "#RRGGBB" is opaque; "#RRGGBBPP" carries the alpha as a hex percentage (0-100), the form
	 * XUIUtil.colorToARGB writes.
	 */
	public int stringToColor(String color) {
		String s = color.trim();
		if (s.startsWith("#")) {
			s = s.substring(1);
		}
		// The first six hex digits are the RGB. Fewer than six digits, or non-hex text, throws.
		int rgb = Integer.parseInt(s.substring(0, 6), 16);
		int alpha = 255;
		if (s.length() >= 8) {
			// The two digits are read as hex and capped at 100: "#FF000032" gives 0x32 = 50, and
			// 50 * 255 / 100 = 127, so 0x7FFF0000. "80" (128) is capped to 100 and stays opaque.
			// Seven digits keep alpha at 255.
			alpha = Math.min(100, Integer.parseInt(s.substring(6, 8), 16)) * 255 / 100;
		}
		return (alpha << 24) | rgb;
	}

	/**
	 * Lower-case hex of value, zero-padded or cut to exactly digits characters.
	 */
	public String toHexString(int value, int digits) {
		// A negative value gives eight two's-complement digits, and longer text is cut to its last
		// digits: 0x1ff with 2 digits gives "ff".
		StringBuilder sb = new StringBuilder(Integer.toHexString(value));
		while (sb.length() < digits) {
			sb.insert(0, '0');
		}
		return sb.substring(sb.length() - digits);
	}

	public String encrypt(String key, String text) {
		try {
			return Base64.encodeToString(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			XLog.getLog().error("XCoder.encrypt error: ", e);
			return null;
		}
	}

	public String decrypt(String key, String text) {
		try {
			// A wrong key or damaged text makes decoding or doFinal throw, giving null.
			return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			XLog.getLog().error("XCoder.decrypt error: ", e);
			return null;
		}
	}

	private Cipher getCipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The MD5 digest is 16 bytes, so the key is always AES-128, whatever the length of the key
		// string.
		cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES"));
		return cipher;
	}
}
