/*
 * Each call asks XLog.newLog for the log named XPush.
 */
package com.lorrazo.push.common;

import com.lorrazo.xlib.util.XLog;

/**
 * Holds the one logger of the push classes.
 */
public final class LogHolder {
	public static XLog getLogger() {
		return XLog.newLog("XPush");
	}
}
