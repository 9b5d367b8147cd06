/*
 * Holds one table-of-contents entry: its guid and title in inherited XPSData fields, its play
 * order, its source path and chapter text set later.
 */
package com.lorrazo.epub;

import com.lorrazo.info.XPSData;

final public class NavPoint extends XPSData {
	public int playOrder;
	public String content;
	public String src;

	public NavPoint(final String guid, final int playOrder, final String title, final String src) {
		this.title = title;
		this.guid = guid;
		this.playOrder = playOrder;
		this.src = src;
	}

}
