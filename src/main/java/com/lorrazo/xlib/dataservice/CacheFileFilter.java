/*
 * Prefix filter for cache entries; the store argument is not kept.
 */
package com.lorrazo.xlib.dataservice;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the cache files and folders of one data object, whose names start with fileName
 * ("<type>_<id>_").
 */
class CacheFileFilter implements FilenameFilter {
	String fileName = null;

	CacheFileFilter(XStore store) {
	}

	public boolean accept(File dir, String name) {
		// fileName must be set first, because String.startsWith(null) throws. The trailing
		// underscore matters: news_12_ accepts news_12_a but not news_123_a.
		return name.startsWith(fileName);
	}
}
