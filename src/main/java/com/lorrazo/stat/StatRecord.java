/*
 * Serializable record with public fields that writes itself as a single XML element for the
 * upload.
 */
package com.lorrazo.stat;

import com.lorrazo.xlib.util.XCoder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One statistics record (App, Event or Error), kept in xpsstat.dat until it is uploaded.
 */
public class StatRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	public String type;
	public String name;
	public String value;
	public String extra;
	public Date time;
	/** seconds */
	public int duration;

	/**
	 * Writes the record as one element of the upload's statistics list, e.g.
	 * <record type="Event" name="channel" value="news" time="2024-01-02 09:00:00" duration="5"/>.
	 * Null values are left out.
	 */
	public void writeXml(OutputStream out) throws IOException {
		// Attributes always follow this order. duration is written even when it is 0, and time
		// uses the device's default time zone.
		StringBuilder sb = new StringBuilder(128).append("<record");
		attr(sb, "type", type);
		attr(sb, "name", name);
		attr(sb, "value", value);
		attr(sb, "extra", extra);
		attr(sb, "time", time == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
		attr(sb, "duration", String.valueOf(duration));
		// The record is written as UTF-8 bytes, and out is left open so that the caller can write
		// several records.
		out.write(sb.append("/>").toString().getBytes("UTF-8"));
	}

	private static void attr(StringBuilder sb, String key, String v) {
		if (v != null) {
			// encodeXml escapes the value, so quotes or angle brackets in it cannot end the
			// attribute.
			sb.append(' ').append(key).append("=\"").append(XCoder.getInstance().encodeXml(v)).append('"');
		}
	}
}
