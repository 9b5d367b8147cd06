/*
 * DownloadHandler calls these for message kinds 1 to 4; the length message reaches no method and
 * is only stored on the task.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

/**
 * Progress of an XPSDownloader task, called on the thread that created the downloader.
 */
public interface XPSDownloadListener {
	void downloadStart(XPSDownloadable task);

	/** size: bytes read so far; task.getDownloadSize() holds the length when known. */
	void downloadProgress(XPSDownloadable task, int size);

	void downloadFinish(XPSDownloadable task);

	void downloadFail(XPSDownloadable task, XException e);
}
