/*
 * Checks XDataUtil's copying between a data object's fields and a string attribute map, keyed by
 * the lowercase field name, and its parsing of dates with zones.
 */
package com.lorrazo.xlib;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorrazo.info.XPSBook;
import com.lorrazo.xlib.dataservice.XDataUtil;

/** The field mapping and date rules the store and the feeds rest on. */
@RunWith(RobolectricTestRunner.class)
public class XDataUtilTest {
	@Test
	public void zonedDatesParse() {
		XDataUtil util = XDataUtil.getInstance();
		assertEquals(1325376000000L, util.stringToDate("2012-01-01T00:00:00Z").getTime());
		// The +09:00 offset gives 32400000 ms, nine hours, less than the same clock time in UTC on
		// the line above.
		assertEquals(1325343600000L, util.stringToDate("2012-01-01T00:00:00+09:00").getTime());
		assertEquals(1305552636000L, util.stringToDate("Mon May 16 08:30:36 -0500 2011").getTime());
	}

	public static class PagedBook extends XPSBook {
		/**
		 * A boxed Integer field, so the mapping is shown to handle wrapper types: "7" becomes 7
		 * and 9 is written back as "9".
		 */
		public Integer pages;
	}

	@Test
	public void boxedIntegersRoundTrip() {
		PagedBook book = new PagedBook();
		HashMap attrs = new HashMap();
		attrs.put("pages", "7");
		XDataUtil.getInstance().attributesToData(attrs, book);
		assertEquals(Integer.valueOf(7), book.pages);
		book.pages = 9;
		XDataUtil.getInstance().dataToAttributes(book, attrs);
		assertEquals("9", attrs.get("pages"));
	}

	@Test
	public void booleansRoundTrip() {
		XPSBook book = new XPSBook();
		HashMap attrs = new HashMap();
		attrs.put("isziped", null);
		// The field's default false is written under the key isziped, replacing the null put
		// there.
		XDataUtil.getInstance().dataToAttributes(book, attrs);
		book.isZiped = true;
		// Reading the map back must reset the true set just before to false.
		XDataUtil.getInstance().attributesToData(attrs, book);
		assertFalse(book.isZiped);
	}
}
