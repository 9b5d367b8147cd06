/*
 * Message payload for CacheHandler: a null exception means downloadFinish, any other value means
 * downloadFail with it; the thread argument is not kept.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;

/**
 * One listener call of XPSDataCacheThread, carried to its CacheHandler.
 */
class FinishNotification
{
	final XDownloadListener listener;
	final XPSData data;
	final XException exception;

	FinishNotification(XPSDataCacheThread thread, XDownloadListener l, XPSData pdata, XException e)
	{
		listener = l;
		data = pdata;
		exception = e;
	}
}
