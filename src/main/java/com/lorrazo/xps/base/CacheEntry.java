/*
 * Holder pairing cached XPSData with a mutable reference count.
 */
package com.lorrazo.xps.base;

import com.lorrazo.info.XPSData;

/**
 * A DataCache entry: the data and how many intents still hold it.
 */
final class CacheEntry {
	final XPSData data;
	/**
	 * Starts at 1 because creating the entry counts its first holder.
	 */
	int refCount = 1;

	CacheEntry(XPSData data) {
		this.data = data;
	}
}
