/*
 * Hook a screen implements so that the data thread can run its own step, ordered against the
 * normal update by the flag getDataProcessFlag returns.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.util.XException;

/**
 * Lets a screen take part in the update of one item on the data thread.
 */
public interface IXDataProcess {
	/** 1: the normal update runs before processData; 2: after it; other: not at all. */
	int getDataProcessFlag(XPSData data);

	/** Returns true when the item was fully updated. */
	boolean processData(XPSData data, XPSDataThread thread) throws XException;

	boolean needUpdate();

	void stop();
}
