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
	public void isoDatesParse() {
		XDataUtil util = XDataUtil.getInstance();
		assertEquals(1325376000000L, util.stringToDate("2012-01-01T00:00:00Z").getTime());
		assertEquals(1325343600000L, util.stringToDate("2012-01-01T00:00:00+09:00").getTime());
	}

	@Test
	public void booleansRoundTrip() {
		XPSBook book = new XPSBook();
		HashMap attrs = new HashMap();
		attrs.put("isziped", null);
		XDataUtil.getInstance().dataToAttributes(book, attrs);
		book.isZiped = true;
		XDataUtil.getInstance().attributesToData(attrs, book);
		assertFalse(book.isZiped);
	}
}
