/*
 * DataThreadHandler delivers these calls. A failure or a result of 0 is the last call a listener
 * gets, while partial results of 1 may come before it.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

/**
 * Result of an asynchronous open or update. dataDidFinish gets 0 when the work is done, or 1 when
 * data is already usable while the update still runs.
 */
public interface XPSDataListener {
	void dataDidFail(XException e);

	void dataDidFinish(int result);

	/**
	 * Also told, before the final dataDidFinish(0), whether the update changed anything.
	 */
	public interface UpdatedListener extends XPSDataListener {
		void dataDidUpdated(boolean updated);
	}
}
