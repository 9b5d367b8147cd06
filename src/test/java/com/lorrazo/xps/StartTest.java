package com.lorrazo.xps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.stub.StubServer;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.widget.XPullListView;
import com.lorrazo.xps.activity.GridActivity;
import com.lorrazo.xps.activity.Launch;
import com.lorrazo.xps.activity.ListActivity;
import com.lorrazo.xps.activity.XPSDataIntent;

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
		server.requests.clear();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		broadcasts.sendBroadcast(new Intent(Res.ACTION_TO_FOREGROUND));
		StartDriver.waitFor(() -> StartDriver.requested("/conf.xml", ""));
		assertTrue(StartDriver.requested("/conf.xml", ""));

		XPSChannel home = XPSService.getInstance().getHomeChannel();
		broadcasts.sendBroadcast(new Intent(Res.ACTION_CONFIG_UPDATED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(home, XPSService.getInstance().getHomeChannel());
	}

	@Test
	public void listItemOpensThePageOfItsUiType() throws Exception {
		Activity home = StartDriver.launch();
		XPSDataIntent intent = new XPSDataIntent(home, StartDriver.channel("metro"));
		intent.setClass(home, ListActivity.class);
		ListActivity list = (ListActivity) StartDriver.start(intent);
		int books = ((XPSChannel) list.getData()).getChilds().indexByGuid("books");
		listOf(list).performItemClick(null, books + listOf(list).getHeaderViewsCount(), 0);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } };
		for (int[] m : moves)
			listOf(list).dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 50, m[1], 0));
		StartDriver.waitFor(() -> StartDriver.requested("/news.xml", "curpage=1"));
		assertTrue(StartDriver.requested("/news.xml", "curpage=1"));

		listOf(list).performItemClick(null, listOf(list).getCount() - 1, 0);
		StartDriver.waitFor(() -> rows(list) == 10);
		assertTrue(StartDriver.requested("/news.xml", "curpage=2"));
		assertEquals(10, rows(list));
	}

	@Test
	public void backOnHomeAsksToExit() throws Exception {
		final Activity home = StartDriver.launch();
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(StringIds.confirmMessage), shadowOf(dialog).getMessage());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartDriver.waitFor(() -> home.isFinishing());
		StartDriver.destroyFinished();
		assertFalse(XPSService.getInstance().isOpened());
	}

	@Test
	public void failedFirstSyncShowsTheErrorAndRetries() throws Exception {
		StartDriver.server();
		StartDriver.stop();
		final Activity launch = StartDriver.start(new Intent(RuntimeEnvironment.getApplication(), Launch.class));
		final View retry = launch.findViewById(ViewIds.launchRetry);
		StartDriver.waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertNotNull(ShadowToast.getTextOfLatestToast());

		StartDriver.server();
		retry.performClick();
		assertTrue(StartDriver.next().getIntent().getBooleanExtra("x_home", false));
	}
}
