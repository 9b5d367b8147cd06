/*
 * Page entry whose getTitle picks one of two string resources by showFirstFormat and fills it with
 * chapterIndex, pageCount and chapterTotal, each plus one, so chapterIndex 0 shows as 1.
 */
package com.lorrazo.epub;

import com.lorrazo.info.XPSData;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.XpsApp.AppHelper;

final public class PageItem extends XPSData {
	public String label;
	public int pageCount;
	public int pageIndex;
	public int chapterIndex;
	public int chapterTotal;
	public boolean showFirstFormat;

	@Override
	public String getTitle() {
		if (showFirstFormat) {
			return String.format(AppHelper.getInstance().getRes().getString(StringIds.PAGE_TITLE_FIRST_FORMAT), chapterIndex + 1, pageCount + 1, chapterTotal + 1);
		} else {
			return String.format(AppHelper.getInstance().getRes().getString(StringIds.PAGE_TITLE_FORMAT), chapterIndex + 1, pageCount + 1, chapterTotal + 1);
		}
	}
}
