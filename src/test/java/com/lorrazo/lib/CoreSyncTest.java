package com.lorrazo.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSForm;
import com.lorrazo.stub.StubServer;
import com.lorrazo.xps.StartDriver;
import com.lorrazo.xlib.util.XException;

/** The data core as the app joins it: init, open and sync against the stub content server. */
@RunWith(RobolectricTestRunner.class)
public class CoreSyncTest {
	private StubServer server;

	/** Collects what the data thread reports on the main thread. */
	static class Result implements XPSDataListener {
		Integer finished;
		XException failed;

		public void dataDidFail(XException e) { failed = e; }

		public void dataDidFinish(int result) { if (result == 0) finished = result; }

		Result await() throws InterruptedException {
			for (int i = 0; i < 500 && finished == null && failed == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			return this;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.DEFAULT_PORT, new File("stubs/content"));
		XPSService service = XPSService.getServiceInstance();
		service.init(RuntimeEnvironment.getApplication());
		service.open();
	}

	@After
	public void tearDown() {
		StartDriver.endApp();
		XPSService.getInstance().close();
		server.stop();
	}

	private XPSService sync() throws Exception {
		Result r = new Result();
		XPSService.getInstance().syncConfig(1, r);
		assertNull(r.await().failed);
		return XPSService.getInstance();
	}

	private String lastFeedQuery(String name) {
		String value = null;
		synchronized (server.requests) {
			for (StubServer.Call call : server.requests) {
				if (call.path.endsWith("/news.xml")) value = call.query.get(name);
			}
		}
		return value;
	}

	@Test
	public void syncStoresChannelTreeAndSkin() throws Exception {
		XPSService service = sync();
		assertNotNull(service.getHomeChannel());
		assertNotNull(service.getData(XPSChannel.DATA_CHANNEL, "news"));
		assertTrue(service.getTopChannels().size() > 5);
		assertNotNull(service.getConfig().getUiSkin("Global/otherconfig/share"));
		assertTrue(new File(service.getConfig().getCachePath() + "skin/skin.xml").exists());
	}

	@Test
	public void channelPagesAndSearch() throws Exception {
		XPSChannel news = (XPSChannel) sync().getData(XPSChannel.DATA_CHANNEL, "news");
		assertNull(new Result() { { news.open(3, this); } }.await().failed);
		assertEquals(5, news.getChilds().size());
		assertNull(new Result() { { news.open(1, 2, this); } }.await().failed);
		assertEquals(10, news.getChilds().size());
		assertEquals("2", lastFeedQuery("curpage"));

		news.setSearchKeyword("News 1");
		assertNull(new Result() { { news.open(3, this); } }.await().failed);
		assertEquals("News 1", lastFeedQuery("keyword"));
		assertTrue(news.getChilds().size() < 5);
	}

	@Test
	public void formLoadsAndPosts() throws Exception {
		XPSForm form = sync().getForm("feedback");
		assertNull(new Result() { { form.open(3, this); } }.await().failed);
		form.findFieldByName("name").setValue("Ann");
		form.findFieldByName("message").setValue("Hello");
		assertNull(new Result() { { XPSService.getInstance().postForm(form, this); } }.await().failed);
		StubServer.Call post = server.posts.get(server.posts.size() - 1);
		assertEquals("Ann", post.fields.get("name"));
		assertEquals("Hello", post.fields.get("message"));
	}

	@Test
	public void serverDownReachesDataDidFail() throws Exception {
		XPSChannel news = (XPSChannel) sync().getData(XPSChannel.DATA_CHANNEL, "news");
		server.stop();
		Result r = new Result() { { news.open(3, this); } }.await();
		assertNotNull(r.failed);
		assertTrue(r.failed.Code != 0);
	}
}
