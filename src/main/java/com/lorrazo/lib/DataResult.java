/*
 * Immutable result record built on the data thread and read by DataThreadHandler; the thread
 * argument is not kept.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.util.XException;

/**
 * What XPSDataThread hands to its handler: a result (1 partial, 0 final) or an exception.
 */
class DataResult
{
	final XPSData data;
	final int result;
	final boolean updated;
	final XException exception;

	DataResult(XPSDataThread thread, XPSData pdata, int presult, boolean pupdated)
	{
		data = pdata;
		result = presult;
		updated = pupdated;
		exception = null;
	}

	DataResult(XPSDataThread thread, XPSData pdata, XException e)
	{
		data = pdata;
		// A failure carries the exception's Code as its result, and updated stays false.
		result = e.Code;
		updated = false;
		exception = e;
	}
}
