/*
 * Unpacks a zip archive into a folder in one static call, reporting the outcome as a boolean and
 * logging any failure instead of throwing it.
 */
package com.lorrazo.xlib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class XZip {

	/**
	 * Extracts every entry of zipFile into destDir, creating folders as needed.
	 */
	public static boolean unzipFileTo(String zipFile, String destDir) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			File dest = new File(destDir);
			byte[] buffer = new byte[4096];
			Enumeration entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				File f = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parent folders are made for every file, because a file entry may come before its
				// folder's entry, or with no folder entry at all.
				f.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				FileOutputStream out = new FileOutputStream(f);
				int n;
				// The one 4096-byte buffer is reused for every entry; the loop ends when read
				// returns -1 at the end of the entry.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			XLog.getLog().error("XZip.unzipFileTo error: " + zipFile, e);
			return false;
		} finally {
			try {
				// The archive is closed on success and on failure alike; an error while closing is
				// ignored, so the value already chosen is returned.
				if (zip != null) zip.close();
			} catch (Exception e) {
			}
		}
	}
}
