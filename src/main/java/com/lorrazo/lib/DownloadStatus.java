/*
 * Message payload for DownloadHandler, which reads task, and exception for a failure; the
 * downloader argument is not kept.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

/**
 * The task a message of XPSDownloader is about, and its failure if any.
 */
class DownloadStatus
{
	final XPSDownloadable task;
	final XException exception;

	DownloadStatus(XPSDownloader downloader, XPSDownloadable ptask, XException e)
	{
		task = ptask;
		exception = e;
	}
}
