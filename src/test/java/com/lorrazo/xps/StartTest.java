/*
 * End-to-end tests of starting and browsing the app against the stub content through StartDriver.
 * They cover the home page, foreground and config broadcasts, list items, pull-to-refresh and
 * paging, the exit dialog, required and optional upgrades, the banner and search bar, and retry
 * after a failed first sync. Each test launches or starts a page and drives it with real touch,
 * click and key events. It then polls with waitFor for work done off the main thread, and tearDown
 * stops the server and the app's threads.
 */
package com.lorrazo.xps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.stub.StubServer;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.widget.XPullHeader;
import com.lorrazo.xlib.ui.widget.XPullListView;
import com.lorrazo.xps.activity.ArticleActivity;
import com.lorrazo.xps.activity.GridActivity;
import com.lorrazo.xps.activity.Launch;
import com.lorrazo.xps.activity.ListActivity;
import com.lorrazo.xps.activity.XPSDataIntent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		StartDriver.stop();
	}

	static XPullListView listOf(Activity page) {
		return (XPullListView) page.findViewById(ViewIds.list);
	}

	static int rows(Activity page) {
		XPullListView list = listOf(page);
		// Header and footer views are subtracted so the count equals data rows; the last position,
		// used below to load more, lies among the footers.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void launchOpensHome() throws Exception {
		Activity home = StartDriver.launch();
		assertTrue(home.getIntent().getBooleanExtra("x_home", false));
		assertEquals(XPSService.getInstance().getHomeIntent().getComponent(), home.getIntent().getComponent());
		assertEquals("Home", home.getTitle());
	}

	@Test
	public void backInTheForegroundTheConfigIsCheckedAndReloaded() throws Exception {
		StartDriver.launch();
		StubServer server = StartDriver.server();
		// Cleared so that only requests caused by the broadcast are seen.
		server.requests.clear();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		// Coming back to the foreground must make the app fetch conf.xml again.
		broadcasts.sendBroadcast(new Intent(Res.ACTION_TO_FOREGROUND));
		StartDriver.waitFor(() -> StartDriver.requested("/conf.xml", ""));
		assertTrue(StartDriver.requested("/conf.xml", ""));

		XPSChannel home = XPSService.getInstance().getHomeChannel();
		// A config update must rebuild the channels, so the home channel is a new object
		// afterwards.
		broadcasts.sendBroadcast(new Intent(Res.ACTION_CONFIG_UPDATED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(home, XPSService.getInstance().getHomeChannel());
	}

	@Test
	public void listItemOpensThePageOfItsUiType() throws Exception {
		Activity home = StartDriver.launch();
		XPSDataIntent intent = new XPSDataIntent(home, StartDriver.channel("metro"));
		// Forced to ListActivity, whatever page type the metro channel has.
		intent.setClass(home, ListActivity.class);
		ListActivity list = (ListActivity) StartDriver.start(intent);
		int books = ((XPSChannel) list.getData()).getChilds().indexByGuid("books");
		// The header count is added to the data index to get the list position.
		listOf(list).performItemClick(null, books + listOf(list).getHeaderViewsCount(), 0);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The books item must open GridActivity, the page of its own type.
		assertEquals(GridActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void pullToRefreshAndNextPageReachTheServer() throws Exception {
		Activity home = StartDriver.launch();
		StubServer server = StartDriver.server();
		new XPSDataIntent(home, StartDriver.channel("news")).open(home);
		final ListActivity list = (ListActivity) StartDriver.next();
		StartDriver.waitFor(() -> rows(list) == 5);
		assertEquals(5, rows(list));

		server.requests.clear();
		long t = SystemClock.uptimeMillis();
		// A long downward pull from y 10 to 400 and then release, which must start a refresh.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } };
		for (int[] m : moves)
			listOf(list).dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 50, m[1], 0));
		// A refresh asks the server for page 1.
		StartDriver.waitFor(() -> StartDriver.requested("/news.xml", "curpage=1"));
		assertTrue(StartDriver.requested("/news.xml", "curpage=1"));
		// the page's one listener is let go when the refresh finishes, so "more" waits for that
		StartDriver.waitFor(() -> list.mPullHeader.getState() == XPullHeader.DONE);

		// The last position is the load-more row; clicking it fetches page 2 and grows the list
		// from five rows to ten.
		listOf(list).performItemClick(null, listOf(list).getCount() - 1, 0);
		StartDriver.waitFor(() -> rows(list) == 10);
		assertTrue(StartDriver.requested("/news.xml", "curpage=2"));
		assertEquals(10, rows(list));
	}

	@Test
	public void backOnHomeAsksToExit() throws Exception {
		final Activity home = StartDriver.launch();
		// Back on the home page must ask for confirmation instead of finishing at once.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(StringIds.confirmMessage), shadowOf(dialog).getMessage());

		// Confirming finishes home; once it is destroyed the service must be closed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartDriver.waitFor(() -> home.isFinishing());
		StartDriver.destroyFinished();
		assertFalse(XPSService.getInstance().isOpened());
	}

	/** Launch against the stub content with these lines added to its settings; returns the upgrade dialog. */
	static AlertDialog upgradeDialog(String settings) throws Exception {
		// The stub content is copied to a temporary folder so that appending settings leaves
		// stubs/content unchanged.
		Path from = Paths.get("stubs/content"), to = Files.createTempDirectory("content");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk gives each folder before its files, so folders exist before files are
			// copied in. REPLACE_EXISTING is needed because the first entry maps to the temporary
			// folder itself, which already exists.
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		// The appended text starts with a newline so it cannot join the file's last line.
		Files.write(to.resolve("settings.properties"), settings.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		StartDriver.server(to.toFile());
		Activity launch = StartDriver.start(new Intent(RuntimeEnvironment.getApplication(), Launch.class));
		String title = launch.getString(StringIds.upgrade_title);
		// Waits until the latest dialog carries the upgrade title.
		StartDriver.waitFor(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aRequiredUpgradeStopsAtTheUpgradeDialog() throws Exception {
		// Settings of type 2 and version 9.0 give the required upgrade under test.
		AlertDialog dialog = upgradeDialog("\nclient.upgradetype=2\nclient.version=9.0\n");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/xps/page/about.html"));
		// After the browser opens, no page may follow and the service must be closed.
		assertNull(StartDriver.next());
		assertFalse(XPSService.getInstance().isOpened());
	}

	@Test
	public void anOptionalUpgradeCanWait() throws Exception {
		AlertDialog dialog = upgradeDialog("\nclient.upgradetype=1\nclient.version=9.0\n");
		// Declining an optional upgrade must carry on to the home page.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(StartDriver.next().getIntent().getBooleanExtra("x_home", false));
	}

	@Test
	public void listShowsItsChannelsBannerAndSearchBar() throws Exception {
		Activity home = StartDriver.launch();
		XPSChannel news = StartDriver.channel("news");
		// Set on the channel object before opening it, so the list shows its search bar.
		news.isWithSearch = 1;
		new XPSDataIntent(home, news).open(home);
		final ListActivity list = (ListActivity) StartDriver.next();
		View banner = list.findViewById(ViewIds.pager);
		// Waits for both the five rows and the banner page tagged 1.
		StartDriver.waitFor(() -> rows(list) == 5 && banner.findViewWithTag(1) != null);
		assertTrue(banner.isShown());
		banner.findViewWithTag(1).performClick();
		assertEquals(ArticleActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		((EditText) list.findViewById(ViewIds.search_text)).setText("News 3");
		list.findViewById(ViewIds.search_button).performClick();
		// Searching for "News 3" must leave one row.
		assertEquals(1, rows(list));
		listOf(list).performItemClick(null, listOf(list).getHeaderViewsCount(), 0);
		// The filtered row opens with x_index 2, its position among all items, not its row 0 in
		// the filtered list.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("x_index", -1));
	}

	@Test
	public void failedFirstSyncShowsTheErrorAndRetries() throws Exception {
		StartDriver.server();
		// Starting and then stopping the server leaves the config naming a port where nothing
		// listens, so the first sync fails.
		StartDriver.stop();
		final Activity launch = StartDriver.start(new Intent(RuntimeEnvironment.getApplication(), Launch.class));
		final View retry = launch.findViewById(ViewIds.launchRetry);
		StartDriver.waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, retry.getVisibility());
		// The failure must also show a toast.
		assertNotNull(ShadowToast.getTextOfLatestToast());

		// A new server is started and the config pointed at it again, so the retry reaches it.
		StartDriver.server();
		retry.performClick();
		assertTrue(StartDriver.next().getIntent().getBooleanExtra("x_home", false));
	}
}
