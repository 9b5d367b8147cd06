/*
 * Work unit of XPSDownloader. DownloadHandler reads its listener and stores the content length
 * through setDownloadSize.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

/**
 * A task of XPSDownloader: the url is saved to the file.
 */
public interface XPSDownloadable {
	String getUrl();

	String getFile();

	void downloadFinish();

	void downloadFail(XException e);

	int getDownloadFlag();

	XPSDownloadListener getDownloadListener();

	void setDownloadListener(XPSDownloadListener l);

	int getDownloadSize();

	void setDownloadSize(int size);
}
