/*
 * Receives the end of an icon download: downloadFinish on success and downloadFail with the error
 * otherwise, both given the data object.
 */
package com.lorrazo.xlib.util;

/**
 * Callback for a cached data icon. from is the data object whose icon was downloaded.
 */
public interface XDownloadListener {

	/**
	 * False once the listener (e.g. its view) no longer wants the result.
	 */
	public boolean isListenerValid();

	public void downloadFinish(Object from);

	public void downloadFail(Object from, XException e);
}
