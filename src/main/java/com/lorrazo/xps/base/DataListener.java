/*
 * Callback contract for a dialog's request code, result code and result object.
 */
package com.lorrazo.xps.base;

/**
 * Receives what a dialog hands back (BaseDialog.sendResult).
 */
public interface DataListener {
	void onResult(int requestCode, int resultCode, Object result);
}
