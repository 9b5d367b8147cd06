/*
 * Maps media URLs to files in a "media" folder under the configured cache path, and can empty that
 * folder. Each file name is the MD5 of the URL plus the URL's extension when it is short.
 * getMediaFile returns the path only if that file already exists. The folder is created at most
 * once until reset allows another check.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XCoder;

import java.io.File;

public class XPSMediaCacheMgr {
	private static XPSMediaCacheMgr instance;
	private boolean pathChecked = false;

	public static synchronized XPSMediaCacheMgr getInstance() {
		if (instance == null)
			instance = new XPSMediaCacheMgr();
		return instance;
	}

	public void clear() {
		// Only plain files are deleted; subfolders and the folder itself stay.
		String path = new StringBuilder(256).append(XPSService.getInstance().getConfig().getCachePath()).append("media").toString();
		File fl = new File(path);
		if (fl.exists()) {
			for (File f : fl.listFiles()) {
				if (f.isFile())
					f.delete();
			}
		}
	}

	public String getMediaFile(String url) {
		String path = getMediaPath(url);
		File fl = new File(path);
		if (fl.exists())
			return path;
		return null;
	}

	public String getMediaPath(String url) {
		StringBuilder sb = new StringBuilder(256);
		sb.append(XPSService.getInstance().getConfig().getCachePath());
		sb.append("media");
		if (!pathChecked) {
			pathChecked = true;
			File mpath = new File(sb.toString());
			if (!mpath.exists()) {
				mpath.mkdir();
			}
		}
		sb.append(File.separator);
		sb.append(XCoder.getInstance().getMD5(url));
		int pos = url.lastIndexOf('.');
		// The extension is kept only when the last dot starts fewer than six trailing characters:
		// "a.jpeg" gives 6 - 1 = 5 and keeps ".jpeg".
		if (pos > 0 && url.length() - pos < 6) {
			sb.append(url.substring(pos));
		}
		return sb.toString();
	}

	public void reset() {
		pathChecked = false;
	}

}
