/*
 * Unpacks a FinishNotification from the message and calls downloadFinish when it has no exception,
 * else downloadFail; the thread given to the constructor is not kept.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

/**
 * Calls the icon listeners on the thread that created the XPSDataCacheThread.
 */
class CacheHandler extends Handler
{
	CacheHandler(XPSDataCacheThread thread)
	{
	}

	@Override
	public void handleMessage(Message msg)
	{
		// msg.obj must be a FinishNotification, or the cast throws.
		FinishNotification n = (FinishNotification) msg.obj;
		// The listener may have gone away while the message waited.
		if (!n.listener.isListenerValid())
			return;
		if (n.exception == null)
			n.listener.downloadFinish(n.data);
		else
			n.listener.downloadFail(n.data, n.exception);
	}
}
