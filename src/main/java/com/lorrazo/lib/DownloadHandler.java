/*
 * Translates download messages into listener calls, with msg.obj always a DownloadStatus.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

/**
 * Passes XPSDownloader messages (arg1: 1 start, 2 finish, 3 fail, 4 progress, 5 length) to the
 * task's listener, on the thread that created the downloader. The length is kept on the task.
 */
class DownloadHandler extends Handler
{
	DownloadHandler(XPSDownloader downloader)
	{
	}

	@Override
	public void handleMessage(Message msg)
	{
		XPSDownloadable task = ((DownloadStatus) msg.obj).task;
		if (task == null)
			return;
		// The length is stored before the listener check, so the task keeps it even when no
		// listener is set.
		if (5 == msg.arg1)
			task.setDownloadSize(msg.arg2);
		XPSDownloadListener l = task.getDownloadListener();
		if (l == null)
			return;
		// arg1 5 calls no listener method, and values outside 1 to 5 are ignored; arg2 is the byte
		// count for 4.
		switch (msg.arg1) {
		case 1:
			l.downloadStart(task);
			break;
		case 2:
			l.downloadFinish(task);
			break;
		case 3:
			l.downloadFail(task, ((DownloadStatus) msg.obj).exception);
			break;
		case 4:
			l.downloadProgress(task, msg.arg2);
			break;
		}
	}
}
