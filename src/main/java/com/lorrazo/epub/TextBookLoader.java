/*
 * Wraps a whole plain text file as one NavPoint with empty id and title, play order 1 and no src.
 * Its content is every line followed by a newline, so files with CRLF line endings come back with
 * bare newlines. A missing file gives null. A read failure gives an empty list, because the list
 * exists before reading starts and the entry is added only after the last line is read.
 */
package com.lorrazo.epub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final public class TextBookLoader {

	public static ArrayList<NavPoint> loadTextBook(final String filePath) {
		List<NavPoint> navPoints = null;

		final File file = new File(filePath);
		if (!file.exists()) {
			return (ArrayList<NavPoint>) navPoints;
		}

		navPoints = new ArrayList<NavPoint>();
		NavPoint navPoint = null;

		navPoint = new NavPoint("", 1, "", null);
		final StringBuffer stringWriter = new StringBuffer();
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		try {
			fileReader = new FileReader(filePath);
			bufferedReader = new BufferedReader(fileReader);
			String readString = null;
			while ((readString = bufferedReader.readLine()) != null) {
				stringWriter.append(readString + "\n");
			}
			navPoint.content = stringWriter.toString();
			navPoints.add(navPoint);
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		return (ArrayList<NavPoint>) navPoints;

	}

}
