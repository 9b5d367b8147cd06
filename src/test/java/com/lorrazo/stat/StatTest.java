/*
 * Drives the app through a browsing session against the stub content server and checks that the
 * statistics it records are uploaded. browse opens pages, including a feed the server lacks, then
 * closes the service, which starts the upload. pendingOnDisk reads how many records still wait in
 * xpsstat.dat. restart clears Stat's static fields before each test, so the next launch reads that
 * file again as a new process would. The second test uses this to show that records left by a
 * failed upload are sent once at the next start.
 */
package com.lorrazo.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.stub.StubServer;
import com.lorrazo.xps.StartDriver;
import com.lorrazo.xps.activity.XPSDataIntent;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatTest {

	/** Opens the home page, a channel and a channel whose feed is gone, and leaves the app. */
	static void browse(StubServer server) throws Exception {
		Activity home = StartDriver.launch();
		StartDriver.start(new XPSDataIntent(home, XPSService.getInstance().getData(1, "news")));
		XPSChannel gone = (XPSChannel) XPSService.getInstance().getData(1, "local");
		gone.link = server.base() + "/xps/rss/gone.xml";
		StartDriver.start(new XPSDataIntent(home, gone));
		// Waiting for the request to the missing feed makes sure the failed fetch has happened, so
		// an Error record can exist before the service closes.
		StartDriver.waitFor(() -> StartDriver.requested("/xps/rss/gone.xml", ""));
		Thread.sleep(200);
		// Closing the service ends the session; both tests expect a put-statistics call and then a
		// submit-statistics call to follow it.
		XPSService.getInstance().close();
	}

	/** The app starts as a new process would: the statistics are read again from xpsstat.dat. */
	@Before
	public void restart() throws Exception {
		for (String name : new String[] { "stat", "session", "config" }) {
			Field f = Stat.class.getDeclaredField(name);
			f.setAccessible(true);
			// The names must match Stat's declared fields, or getDeclaredField throws
			// NoSuchFieldException; nulling them makes Stat load its state again.
			f.set(null, null);
		}
	}

	static int pendingOnDisk() throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "xpsstat.dat")))) {
			// The file's first int is read as the number of pending records, so 0 means everything
			// went up.
			return in.readInt();
		}
	}

	@Test
	public void browsingIsUploadedSigned() throws Exception {
		StubServer server = StartDriver.server();
		XPSService.getInstance().getConfig().setConfig("passcode", "secret");
		// Counting from here keeps calls from earlier launches on the same server out of the
		// checks below.
		int before = server.stats.size();
		browse(server);
		StartDriver.waitFor(() -> server.stats.size() >= before + 2);
		StubServer.Call put = server.stats.get(before);
		assertEquals("put-statistics", put.action);
		assertEquals("submit-statistics", server.stats.get(before + 1).action);
		String body = put.bodyText();
		assertTrue(body, body.contains("type=\"App\"") && body.contains("value=\"news\"") && body.contains("type=\"Error\""));
		assertTrue(put.headers.get("XPS-KEY").endsWith("-demo"));
		assertTrue(put.headers.containsKey("XPS-SIGN"));
		assertEquals(0, pendingOnDisk());
	}

	@Test
	public void recordsLeftByAFailedUploadGoUpAtTheNextStartOnce() throws Exception {
		StubServer server = StartDriver.server();
		int before = server.stats.size();
		StartDriver.launch();
		// A path the stub does not serve makes the upload at close fail, so the records stay on
		// disk.
		Stat.setUrl(server.base() + "/xps/gone");
		XPSService.getInstance().close();
		StartDriver.waitFor(() -> StartDriver.requested("/xps/gone", ""));
		assertEquals(before, server.stats.size());
		assertTrue(pendingOnDisk() > 0);
		// Called directly as well as through @Before, to stand for the process ending between the
		// two launches.
		restart();
		StartDriver.launch();
		StartDriver.waitFor(() -> server.stats.size() >= before + 2);
		assertTrue(server.stats.get(before).bodyText().contains("type=\"App\""));
		assertEquals(0, pendingOnDisk());
	}
}
