/*
 * Robolectric tests that drive each reader page the way a user reaches it. list builds a channel's
 * ListActivity from the store and waits for its items, and open taps an item and starts the
 * activity the tap asked for. The tests then poke the page's views and read back what it showed,
 * stored or sent. The readers load asynchronously, so every check after a load first waits through
 * StartDriver.waitFor, on the nav bar unlocking or on a page flag. The last test drives
 * LiveMediaPlayer directly against a local socket that plays a radio server, so the test can time
 * buffering, pausing and restarts itself.
 */
package com.lorrazo.xps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.ShareActivity;
import com.lorrazo.xlib.ui.widget.XTouchImageView;
import com.lorrazo.xps.StartDriver;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.base.BaseActivity;
import com.mirono.wlgb2.function.mediaplayer.service.LiveMediaPlayer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The readers, each opened from its channel's list as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {

	/** The list page of a channel (any uiType), once its items are in. */
	static ListActivity list(String guid) throws Exception {
		// The home page is launched first and serves as the context the data intent is made from.
		Activity home = StartDriver.launch();
		XPSChannel channel = new XPSChannel(0);
		channel.guid = guid;
		// Only the guid is set by hand, and loadData fills the rest of the channel from the store,
		// so the intent carries a filled channel.
		XPSService.getInstance().getStore().loadData(channel);
		XPSDataIntent intent = new XPSDataIntent(home, channel);
		// setClass forces ListActivity whatever page the channel's uiType would pick, which is why
		// list works for any channel.
		intent.setClass(home, ListActivity.class);
		final ListActivity list = (ListActivity) StartDriver.start(intent);
		// Both conditions are needed, because a list that has items while its nav bar is still
		// locked is not yet ready to be tapped.
		StartDriver.waitFor(() -> list.adapter.getCount() > 0 && !list.getNavBar().isLocked());
		return list;
	}

	/** Taps the item guid and starts the page it asks for. */
	static Activity open(ListActivity list, String guid) throws Exception {
		int index = ((XPSChannel) list.getData()).getChilds().indexByGuid(guid);
		// Item positions count the ListView's header views, so the child's index is shifted by
		// them: with one header, child 0 is clicked at position 1.
		list.listView.performItemClick(null, index + list.listView.getHeaderViewsCount(), 0);
		return StartDriver.next();
	}

	static void waitIdle(final BaseActivity page) throws Exception {
		StartDriver.waitFor(() -> !page.getNavBar().isLocked());
	}

	static String html(ArticleActivity page) {
		// The article body is read back as the last data given to the WebView's
		// loadDataWithBaseURL.
		return shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void articleShowsMovesKeepsFontAndFavoritesAndShares() throws Exception {
		final ArticleActivity page = (ArticleActivity) open(list("news"), "n2");
		// The page is read only after its current data reports flag 2 and its nav bar has
		// unlocked.
		StartDriver.waitFor(() -> page.currentData.getDataFlag(2));
		waitIdle(page);
		assertEquals("News 2", ((TextView) page.findViewById(ViewIds.title)).getText().toString());
		assertEquals("Desk", ((TextView) page.findViewById(ViewIds.author)).getText().toString());
		// the picture is cached and the description points at the copy
		String html = html(page);
		assertTrue(html.contains("Body of news 2."));
		// The greedy leading .* skips to the last src attribute, and (?s) lets it cross line
		// breaks, so html with <img src="img/a.jpg"> gives img/a.jpg; with no src at all the whole
		// html is left and the checks below fail.
		String src = html.replaceAll("(?s).*src=\"([^\"]*)\".*", "$1");
		// With no colon there is no scheme such as http:, so the picture points at a path relative
		// to the cache directory.
		assertFalse(src.contains(":"));
		// The cache path and src are joined with no separator, so one of them must supply it.
		assertTrue(new File(XPSService.getInstance().getConfig().getCachePath() + src).isFile());

		// a link goes to the browser; the picture can be saved
		shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://example.com/more");
		assertEquals("http://example.com/more", PagesDriver.nextIntent().getDataString());
		page.findViewById(ViewIds.downloadImage).performClick();
		// The saved picture keeps the cached file's name and goes into the public Pictures folder.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), new File(src).getName()).isFile());

		// Right moves from n2 to News 3, and two lefts then go back to News 1, the first child,
		// where the left button is disabled.
		page.findViewById(ViewIds.rightButton).performClick();
		waitIdle(page);
		assertEquals("News 3", ((TextView) page.findViewById(ViewIds.title)).getText().toString());
		page.findViewById(ViewIds.leftButton).performClick();
		page.findViewById(ViewIds.leftButton).performClick();
		waitIdle(page);
		assertEquals("News 1", ((TextView) page.findViewById(ViewIds.title)).getText().toString());
		assertFalse(page.findViewById(ViewIds.leftButton).isEnabled());

		// font size: the next size of the settings, kept in the config
		page.findViewById(ViewIds.adjustFontSize).performClick();
		// 20 is the size after the config's starting one; it must be both stored in the config and
		// applied to the WebView's settings.
		assertEquals(20, XPSService.getInstance().getConfig().getFontSize());
		assertEquals(20, page.webView.getSettings().getDefaultFontSize());

		// favorites: the article goes into the favorites channel
		Button favorites = (Button) page.findViewById(ViewIds.favorites);
		// The click marks News 1, the article shown after the moves above, and the button switches
		// to its remove text.
		favorites.performClick();
		assertEquals(page.getString(StringIds.favoritesRemove), favorites.getText().toString());
		// A fresh channel loaded from the store shows what was saved, not the page's own copy; n1
		// is there because News 1 was shown.
		XPSChannel favoritesChannel = new XPSChannel(0);
		favoritesChannel.guid = "favorites";
		XPSService.getInstance().getStore().loadData(favoritesChannel);
		assertTrue(favoritesChannel.getChilds().indexByGuid("n1") >= 0);

		// a new page on the same article finds both
		final ArticleActivity again = (ArticleActivity) StartDriver.start(new XPSDataIntent(page, (XPSChannel) page.getData(), page.currentIndex));
		waitIdle(again);
		assertEquals(20, again.webView.getSettings().getDefaultFontSize());
		favorites = (Button) again.findViewById(ViewIds.favorites);
		assertEquals(again.getString(StringIds.favoritesRemove), favorites.getText().toString());
		// A second click removes the favorite, and the article data reports it at once.
		favorites.performClick();
		assertFalse(((XPSArticle) again.currentData).isFavorite());

		// share: the channel chosen in the dialog gets the article
		again.findViewById(ViewIds.share).performClick();
		// The share button opens a list dialog; the Sina Weibo entry is found by its text, so its
		// position in the list does not matter.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] names = shadowOf(dialog).getItems();
		int weibo = java.util.Arrays.asList(names).indexOf(again.getString(StringIds.TEXT_SHARE_SINAWEIBO));
		shadowOf(dialog).clickOnItem(weibo);
		Intent share = PagesDriver.nextIntent();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The chosen channel reaches ShareActivity as its string id in EXTRA_UID, and the
		// article's title is inside EXTRA_TEXT.
		assertEquals(StringIds.TEXT_SHARE_SINAWEIBO, share.getIntExtra(Intent.EXTRA_UID, 0));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("News 1"));
	}

	@Test
	public void imageSetPages() throws Exception {
		final ImageReader page = (ImageReader) open(list("photos"), "p1");
		// The set has three pictures, and the title and pages are not ready until the pager counts
		// all three.
		StartDriver.waitFor(() -> page.pager.count() == 3);
		TextView title = (TextView) page.findViewById(ViewIds.title);
		assertEquals("Green", title.getText().toString());
		ViewPager viewPager = (ViewPager) page.findViewById(ViewIds.pager);
		viewPager.setCurrentItem(2);
		// ViewPager item 2 is reported as pager index 1, one less, and index 1's title is Blue;
		// the view tagged 1 is a zoomable XTouchImageView.
		assertEquals(1, page.pager.currentIdx());
		assertEquals("Blue", title.getText().toString());
		assertTrue(viewPager.findViewWithTag(Integer.valueOf(1)) instanceof XTouchImageView);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void weiboShowsCountsAndAPostedComment() throws Exception {
		ListActivity list = list("sinaweibo");
		// an account signed in before
		list.getSharedPreferences("sinaweibo_oauth", 0).edit().putString("id", "sina-key").putString("access_token", "t")
				.putLong("access_expires", System.currentTimeMillis() + 86400000L).commit();
		// The sign-in preferences, with an expiry one day (86400000 ms) ahead, are written before
		// the item is opened, so the reader finds them when it starts.
		final WeiboReader page = (WeiboReader) open(list, "w1");
		// sharesLoaded alone is not enough; the nav bar must also have unlocked.
		StartDriver.waitFor(() -> page.sharesLoaded && !page.getNavBar().isLocked());
		assertEquals("town", ((TextView) page.findViewById(ViewIds.channelBar).findViewById(ViewIds.title)).getText().toString());
		assertEquals("2 weibos", ((TextView) page.findViewById(ViewIds.count)).getText().toString());
		ImageView avatar = (ImageView) page.headerView.findViewById(ViewIds.authorLayout).findViewById(ViewIds.icon);
		// The avatar arrives asynchronously and color gives 0 until a bitmap is shown; the NATIVE
		// graphics mode on this test is what lets getPixel return the picture's real colour.
		StartDriver.waitFor(() -> PagesDriver.color(avatar) == 0xff28a03c);
		assertEquals(0xff28a03c, PagesDriver.color(avatar));
		Button comments = (Button) page.headerView.findViewById(ViewIds.contentLayout).findViewById(ViewIds.commentButton);
		// The label and the count are joined with no space, so zero comments read Comments0 and,
		// after the post, Comments1.
		assertEquals("Comments0", comments.getText().toString());

		// The toolbar's comment button, not the header's, opens ShareActivity to write the
		// comment.
		page.findViewById(ViewIds.toolbar).findViewById(ViewIds.commentButton).performClick();
		final ShareActivity share = (ShareActivity) StartDriver.next();
		((EditText) share.findViewById(ViewIds.shareText)).setText("Nice fair");
		share.findViewById(ViewIds.shareSend).performClick();
		// Sending is asynchronous, and the share page finishes itself once the post is done.
		StartDriver.waitFor(() -> share.isFinishing());
		assertTrue(share.isFinishing());

		page.findViewById(ViewIds.refreshButton).performClick();
		// The refresh reloads the comments, and commentItems is set once they are in.
		StartDriver.waitFor(() -> page.commentItems != null && !page.getNavBar().isLocked());
		assertEquals("Comments1", comments.getText().toString());
		ListView listView = (ListView) page.findViewById(ViewIds.listView);
		// Adapter counts include the header views, so rows are counted as getCount minus headers:
		// one row for the one comment.
		assertEquals(1, listView.getAdapter().getCount() - listView.getHeaderViewsCount());
		// The first position past the headers is the first comment row.
		View row = listView.getAdapter().getView(listView.getHeaderViewsCount(), null, listView);
		assertEquals("Nice fair", ((TextView) row.findViewById(ViewIds.title)).getText().toString());

		// the forwards tab has none
		page.headerView.findViewById(ViewIds.contentLayout).findViewById(ViewIds.forwardButton).performClick();
		// The forwards tab reuses the same ListView, so its count falls to zero rows past the
		// headers.
		assertEquals(0, listView.getAdapter().getCount() - listView.getHeaderViewsCount());
	}

	@Test
	public void mediaPlaysVideoAndLiveAudio() throws Exception {
		// Every data source gets a length of 600000 ms and no preparation delay, so the shadow
		// players can prepare and play any URL.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ListActivity list = list("videos");
		MediaActivity video = (MediaActivity) open(list, "v1");
		VideoView view = (VideoView) video.findViewById(ViewIds.video);
		assertTrue(shadowOf(view).getVideoURIString().endsWith("/xps/page/clip.mp4"));
		// START shows that start was called on the VideoView.
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

		final MediaActivity radio = (MediaActivity) open(list, "v3");
		assertNotNull(radio.livePlayer);
		// The live player's MediaPlayer exists only once streaming has begun, hence the null check
		// inside the wait.
		StartDriver.waitFor(() -> radio.livePlayer.getMediaPlayer() != null && radio.livePlayer.getMediaPlayer().isPlaying());
		assertTrue(radio.livePlayer.getMediaPlayer().isPlaying());
	}

	@Test
	public void liveAudioBuffersOffTheUiThreadKeepsAPauseGoesOnAfterAStallAndTellsAFailure() throws Exception {
		// Every player gets a length of 1000 ms, so a play reaches its end after 1 s of
		// main-looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Port 0 picks a free port, and the loopback address with a backlog of 1 serves this
		// single local connection.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final CountDownLatch more = new CountDownLatch(1);
		// The server answers one request with an HTTP/1.0 header and 600 KiB of zeros, waits for
		// the latch, then sends 40 KiB more, 640 KiB in all, and closing the socket ends the
		// stream.
		new Thread(() -> {
			try (Socket s = server.accept()) {
				s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				s.getOutputStream().write(new byte[600 * 1024]);
				more.await();
				s.getOutputStream().write(new byte[40 * 1024]);
			} catch (Exception e) {
				// the asserts show what the player got
			}
		}).start();
		final LiveMediaPlayer live = new LiveMediaPlayer(RuntimeEnvironment.getApplication());
		// The one-element array lets the callback lambda pass the error message back to the test.
		final String[] error = new String[1];
		live.startStreaming("http://127.0.0.1:" + server.getLocalPort() + "/radio.mp3", message -> error[0] = message);
		// it starts while the UI thread is left alone
		for (int i = 0; i < 400 && (live.getMediaPlayer() == null || !live.getMediaPlayer().isPlaying()); i++)
			Thread.sleep(50);
		// The wait above sleeps for up to 400 × 50 ms = 20 s of real time without idling the main
		// looper, so the player starting at all shows that buffering and starting do not wait on
		// the UI thread.
		final MediaPlayer first = live.getMediaPlayer();
		assertTrue(first.isPlaying());

		// a pause holds while more comes
		live.manualPause();
		// The latch is released only after the pause, so the last 40 KiB arrives while the player
		// is paused.
		more.countDown();
		final File download = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloadingMediaFile.dat");
		// The file grows to 600 + 40 = 640 KiB.
		StartDriver.waitFor(() -> download.length() == 640 * 1024);
		// Up to 20 × 50 ms = 1 s is then allowed for a replacement player; none may appear, and
		// the first one must stay paused.
		for (int i = 0; i < 20 && live.getMediaPlayer() == first; i++)
			Thread.sleep(50);
		assertEquals(640 * 1024, download.length());
		assertEquals(first, live.getMediaPlayer());
		assertFalse(first.isPlaying());

		// played to its end, it goes on from there with all that came, twice
		live.manualStart();
		// Each round idles the main looper 2 s so the 1000 ms track reaches its end, then 100 ms
		// more, after which a new player stands at position 1000, where the old one stopped, and
		// the old one is in state END; the second round shows this works more than once.
		for (int i = 0; i < 2; i++) {
			final MediaPlayer before = live.getMediaPlayer();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			StartDriver.waitFor(() -> !before.isPlaying());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			StartDriver.waitFor(() -> live.getMediaPlayer() != before && live.getMediaPlayer().getCurrentPosition() == 1000);
			assertEquals(1000, live.getMediaPlayer().getCurrentPosition());
			// The file stays at 640 KiB across both restarts.
			assertEquals(640 * 1024, live.downloadingMediaFile.length());
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
		}

		// a bad address is told
		live.startStreaming("radio.mp3", message -> error[0] = message);
		// A URL with no scheme or host cannot be fetched, and the failure comes back through the
		// callback as a message.
		StartDriver.waitFor(() -> error[0] != null);
		assertNotNull(error[0]);
	}
}
