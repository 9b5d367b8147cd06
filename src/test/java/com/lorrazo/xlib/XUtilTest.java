/*
 * Checks three small utilities: defaults from an empty XAttributeSet, and XHtmlParser keeping bare
 * ampersands while decoding one level of entities. It also checks that device info fails to load
 * without the phone-state permission.
 */
package com.lorrazo.xlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XHtmlParser;

/** Attribute sets, HTML text and device info. */
@RunWith(RobolectricTestRunner.class)
public class XUtilTest {
	@Test
	public void unsetAttributesGiveDefaults() {
		XAttributeSet set = new XAttributeSet();
		assertEquals(5, set.getInt("size", 5));
		assertFalse(set.hasAttribute("bar/title"));
	}

	@Test
	public void bareAmpersandsStayInText() {
		XHtmlParser parser = new XHtmlParser();
		// <br> becomes a newline and &amp;amp is decoded once, to &amp, while the bare & passes
		// through unchanged.
		assertEquals("Tom & Jerry\nnext &amp", parser.getPlainText("Tom & Jerry<br>next &amp;amp", 0));
		// Ampersands inside a tag's attribute must not reach the text; only the link text stays.
		assertEquals("Link", parser.getPlainText("<a href=\"x?a=1&b=2&amp;c=3\">Link</a>", 0));
	}

	@Test
	public void deviceIdWithoutPhonePermission() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		// The Robolectric shadow denies the permission, and loadDeviceInfo must report false
		// rather than throw.
		assertFalse(XDevice.getInstance().loadDeviceInfo(app));
	}
}
