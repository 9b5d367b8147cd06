package com.lorrazo.push.common;

import com.lorrazo.xlib.util.XLog;

/**
 * Holds the one logger of the push classes.
 */
public final class LogHolder {
	private static XLog logger;
	public static XLog getLogger() {
		if(logger == null) {
			logger = XLog.newLog("XPush");
		}
		return logger;
	}
}
