/*
 * Turns DataResult messages into listener calls, looking up each item's listener in the owner's
 * listeners map.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

/**
 * Made with its XPSDataThread, so listeners are called on the thread that created the data
 * thread. The listener of an item is dropped once its final result or failure is delivered.
 */
class DataThreadHandler extends Handler
{
	final XPSDataThread owner;

	DataThreadHandler(XPSDataThread thread)
	{
		owner = thread;
	}

	@Override
	public void handleMessage(Message msg)
	{
		DataResult r = (DataResult) msg.obj;
		// arg1 2 marks a failure, whatever the result value is.
		boolean failed = (2 == msg.arg1);
		XPSDataListener listener = (XPSDataListener) owner.listeners.get(r.data);
		// The entry is removed before the null check, so a final or failed item leaves the map
		// even when no listener is found; a partial result of 1 keeps it for the later calls.
		if (failed || 0 == r.result)
			owner.listeners.remove(r.data);
		if (listener == null)
			return;
		if (failed) {
			listener.dataDidFail(r.exception);
			return;
		}
		// Only the final result reports the updated flag, and it is reported before
		// dataDidFinish(0).
		if (0 == r.result && listener instanceof XPSDataListener.UpdatedListener)
			((XPSDataListener.UpdatedListener) listener).dataDidUpdated(r.updated);
		listener.dataDidFinish(r.result);
	}
}
