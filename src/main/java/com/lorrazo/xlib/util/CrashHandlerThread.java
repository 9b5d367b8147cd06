/*
 * A Toast needs a Looper on its thread, so run prepares one, shows the crash notice and then
 * loops.
 */
package com.lorrazo.xlib.util;

import android.os.Looper;
import android.widget.Toast;

import com.lorrazo.xlib.ui.Res;

/**
 * Tells the user about the crash while XCrashHandler writes its log; the handler waits 3 s for
 * this before the process is killed.
 */
class CrashHandlerThread extends Thread {
	private XCrashHandler handler;

	CrashHandlerThread(XCrashHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		Toast.makeText(handler.context, Res.string.crash_notice, Toast.LENGTH_LONG).show();
		// Nothing shown quits the loop, so the thread keeps running until the process ends.
		Looper.loop();
	}
}
