/*
 * Robolectric tests that drive the data core against a local stub HTTP server serving the
 * stubs/content folder. Each test starts a fresh server, initialises and opens the service, and
 * closes everything again in reverse order. Asynchronous calls report through the Result listener,
 * whose await pumps the main looper until a callback lands or time runs out. The helpers sync and
 * lastQuery give a synced service and the query parameters the server actually received, so tests
 * can check both the stored data and what went over the wire.
 */
package com.lorrazo.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.stub.StubServer;
import com.lorrazo.xps.StartDriver;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.util.XException;

/** The data core as the app joins it: init, open and sync against the stub content server. */
@RunWith(RobolectricTestRunner.class)
public class CoreSyncTest {
	/**
	 * Started anew in setUp for every test; its recorded requests and posts are what the
	 * assertions inspect.
	 */
	private StubServer server;

	/** Collects what the data thread reports on the main thread. */
	static class Result implements XPSDataListener {
		/**
		 * Integer rather than int, so null can mean that nothing has finished yet.
		 */
		Integer finished;
		XException failed;

		public void dataDidFail(XException e) { failed = e; }

		/**
		 * Only a result of 0 counts as finished; any other code leaves await polling until a
		 * failure or the time limit.
		 */
		public void dataDidFinish(int result) { if (result == 0) finished = result; }

		/**
		 * Polls at most 500 rounds of 20 ms, about 10 seconds, idling the main looper each round
		 * so callbacks posted there run. It returns itself even on timeout, so callers check the
		 * fields.
		 */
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
		// The server has to be up before the service opens, because the service's requests go to
		// it.
		server = StubServer.start(StubServer.DEFAULT_PORT, new File("stubs/content"));
		XPSService service = XPSService.getServiceInstance();
		service.init(RuntimeEnvironment.getApplication());
		service.open();
	}

	@After
	public void tearDown() {
		// Teardown runs in reverse: the app driver ends, the service closes, and then the server
		// stops.
		StartDriver.endApp();
		XPSService.getInstance().close();
		server.stop();
	}

	private XPSService sync() throws Exception {
		Result r = new Result();
		// Passes the Result as the listener and fails the test if the sync reported an error.
		XPSService.getInstance().syncConfig(1, r);
		assertNull(r.await().failed);
		return XPSService.getInstance();
	}

	private String lastQuery(String path, String name) {
		String value = null;
		// Locked because the server records calls from its own thread while the test reads them.
		synchronized (server.requests) {
			for (StubServer.Call call : server.requests) {
				// Later matches overwrite earlier ones, so the value comes from the last matching
				// request, or is null if there was none.
				if (call.path.endsWith(path)) value = call.query.get(name);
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
		// The anonymous Result calls open in its initializer with itself as listener, so the
		// request starts before await is reached.
		assertNull(new Result() { { news.open(3, this); } }.await().failed);
		assertEquals(5, news.getChilds().size());
		assertNull(new Result() { { news.open(1, 2, this); } }.await().failed);
		// Page 2 appends its 5 items to the 5 already loaded, giving 10, and the request carried
		// curpage=2.
		assertEquals(10, news.getChilds().size());
		assertEquals("2", lastQuery("/news.xml", "curpage"));

		news.setSearchKeyword("News 1");
		assertNull(new Result() { { news.open(3, this); } }.await().failed);
		assertEquals("News 1", lastQuery("/news.xml", "keyword"));
		// The keyword reached the server and the feed answered with fewer than a full page of 5.
		assertTrue(news.getChilds().size() < 5);
	}

	/** Keywords reach the feed and the book site whole. */
	@Test
	public void searchKeywordsAreSentWhole() throws Exception {
		XPSChannel news = (XPSChannel) sync().getData(XPSChannel.DATA_CHANNEL, "news");
		// The & and + would split the value or turn into a space if the keyword were not encoded,
		// so an exact match proves it was.
		news.setSearchKeyword("Q&A 1+1");
		assertNull(new Result() { { news.open(3, this); } }.await().failed);
		assertEquals("Q&A 1+1", lastQuery("/news.xml", "keyword"));
		// Only the query the server saw is checked; the search's own outcome is not asserted.
		new Result() { { new XPSBookcase().search("R&D 2+2", this); } }.await();
		assertEquals("R&D 2+2", lastQuery("/search.php", "query"));
	}

	/** A second icon run keeps an earlier media icon's file; a wide image's link may hold "(". */
	@Test
	public void articleImagesAndMediaIconsKeepTheirFiles() throws Exception {
		XPSChannel news = (XPSChannel) sync().getData(XPSChannel.DATA_CHANNEL, "news");
		assertNull(new Result() { { news.open(3, this); } }.await().failed);
		XPSArticle a = (XPSArticle) news.getChilds().get(0);
		String img = server.base() + "/xps/img/";
		// The image link holds parentheses inside its query, which the cut-image step must keep
		// intact.
		a.description = "<img src=\"" + img + "wide.png?v=(1)\"/>";
		a.setDataFlag(IXData.DATA_FLAG_CUT_IMAGE, true);
		assertEquals(0, new XPSDataProcessor().updateArticle(a));
		assertTrue(a.description.contains("width=310"));

		File first = new File(XDataUtil.getDataCacheFdr(a) + XDataUtil.getDataCacheFileName(a, XDataUtil.CACHE_SEQ_ICON_MEDIA) + ".img");
		// A one-byte file planted at the media icon's cache path stands for an icon that was
		// already downloaded.
		Files.write(first.toPath(), new byte[1]);
		XPSMedia cached = new XPSMedia(), later = new XPSMedia();
		cached.setIconUrl(img + "blue.png");
		cached.setIcon(first.getPath());
		later.setIconUrl(img + "red.png");
		a.setMedias(XPSMedia.DL_TYPE_ICON, Arrays.asList(cached, later));
		XPSService.getInstance().getStore().saveDataFields(a, "mediaprops");
		XPSDataCacheThread cache = XPSService.getInstance().getDataCacheThread();
		cache.cacheDataIcon(a, null);
		// Waits until the cache thread has no pending data, so the icon run is over before the
		// file is checked.
		StartDriver.waitFor(() -> cache.pendingData.isEmpty());
		// Still one byte, so the second icon run left the earlier file alone.
		assertEquals(1, first.length());
	}

	/** A skin item holding only its name keeps its text under that name. */
	@Test
	public void skinItemTextKeepsItsName() throws Exception {
		File f = File.createTempFile("skin", ".xml");
		Files.write(f.toPath(), "<xps><skin id=\"s\"><item name=\"Title\">Hi</item></skin></xps>".getBytes());
		HashMap skins = new HashMap();
		assertTrue(new XPSXmlParser().parseSkin(f.getPath(), skins));
		// The item was named Title but its text is stored under the lower-case key title.
		assertEquals("Hi", ((HashMap) skins.get("s")).get("title"));
	}

	/** Starting again keeps the configs set since; settings save with no group. */
	@Test
	public void configKeepsValuesAndSavesWithoutGroup() throws Exception {
		XPSConfig config = XPSService.getInstance().getConfig();
		config.setConfig("sort", "title");
		// Running global init again must not reset a value set earlier.
		config.initGlobal();
		assertEquals("title", config.getStrConfig("sort"));
		config.setGroup(null);
		config.setLastUser("ann");
		File ini = new File(RuntimeEnvironment.getApplication().getFilesDir(), "xps.ini");
		// With the group cleared, the setting is still written to xps.ini in the files folder.
		assertTrue(new String(Files.readAllBytes(ini.toPath())).contains("lastuser=ann"));
	}

	@Test
	public void groupListOpensItsChannelsAmongOtherChilds() throws Exception {
		XPSChannel sections = (XPSChannel) sync().getData(XPSChannel.DATA_CHANNEL, "sections");
		// A non-channel child is added so that the list mixes kinds; open is then called with a
		// null listener.
		sections.getChilds().add(new XPSArticle());
		sections.open(2, null);
		assertTrue(((XPSChannel) sections.getChilds().get(0)).isOpened());
	}

	@Test
	public void formLoadsAndPosts() throws Exception {
		XPSForm form = sync().getForm("feedback");
		assertNull(new Result() { { form.open(3, this); } }.await().failed);
		form.findFieldByName("name").setValue("Ann");
		form.findFieldByName("message").setValue("Hello");
		assertNull(new Result() { { XPSService.getInstance().postForm(form, this); } }.await().failed);
		// The last recorded post is the one the form just sent.
		StubServer.Call post = server.posts.get(server.posts.size() - 1);
		assertEquals("Ann", post.fields.get("name"));
		assertEquals("Hello", post.fields.get("message"));
	}

	@Test
	public void serverDownReachesDataDidFail() throws Exception {
		XPSChannel news = (XPSChannel) sync().getData(XPSChannel.DATA_CHANNEL, "news");
		// The server stops after the sync, so the next request fails and the error must reach
		// dataDidFail with a nonzero Code.
		server.stop();
		Result r = new Result() { { news.open(3, this); } }.await();
		assertNotNull(r.failed);
		assertTrue(r.failed.Code != 0);
	}
}
