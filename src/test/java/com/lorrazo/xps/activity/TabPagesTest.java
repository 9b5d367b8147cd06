/*
 * Robolectric tests of the tab hosts and the first-run guide. Tabs are reached through PagesDriver
 * by reading each tab's intent from the host's TabHost. The third part installs
 * PagesDriver.playTabs on the home host, so a channel opened inside a tab is built into the host
 * and Back can be checked against the host's current activity. StartDriver.stop runs after every
 * test, and the guide test relies on state that one launch leaves for the next within the same
 * test.
 */
package com.lorrazo.xps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.StartDriver;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.bar.GuideView;
import com.lorrazo.xps.base.NavPath;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The tab hosts (home with its advert, a top tab page) and pages started in a tab; the first-run
 * guide.
 */
@RunWith(RobolectricTestRunner.class)
public class TabPagesTest {

	@After
	public void tearDown() {
		// JUnit runs this after every test, pass or fail.
		StartDriver.stop();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theAdvertShowsItsPhotoFromTheServer() throws Exception {
		Activity home = StartDriver.launch();
		ImageView photo = (ImageView) home.findViewById(ViewIds.advert).findViewById(ViewIds.icon);
		// The photo loads asynchronously, and color stays 0 until a bitmap is in; the NATIVE
		// graphics mode makes the pixel read the real colour.
		StartDriver.waitFor(() -> PagesDriver.color(photo) == 0xffc82828);
		assertEquals(0xffc82828, PagesDriver.color(photo));
	}

	@Test
	public void homeTabsAdvertAndPagesInATab() throws Exception {
		BottomTabActivity home = (BottomTabActivity) StartDriver.launch();
		int tabs = ((XPSChannel) home.getData()).getChilds().size();
		// Home has one tab per top channel of the service.
		assertEquals(XPSService.getInstance().getTopChannels().size(), tabs);
		Intent photos = PagesDriver.tabIntent(home, "photos");
		assertEquals(GridActivity.class.getName(), photos.getComponent().getClassName());
		// The NavPath extra's root group must be home itself, compared by identity.
		assertTrue(((NavPath) photos.getSerializableExtra("x_navpath")).getRootGroup() == home);

		View advert = home.findViewById(ViewIds.advert);
		// The advert stays hidden until its data arrives.
		StartDriver.waitFor(() -> advert.getVisibility() == View.VISIBLE);
		assertEquals("Read more", ((TextView) advert.findViewById(ViewIds.title)).getText().toString());
		advert.performClick();
		assertTrue(PagesDriver.nextIntent().getDataString().endsWith("/xps/page/news.html"));

		// a top tab page: a tab per child, the page of a tab in its NavPath
		TopTabActivity top = (TopTabActivity) PagesDriver.tab(home, "tabs");
		assertNotNull(top.findViewById(ViewIds.downArrow));
		assertEquals(ListActivity.class.getName(), PagesDriver.tabIntent(top, "tab-local").getComponent().getClassName());
		GridActivity grid = (GridActivity) PagesDriver.tab(top, "tab-photos");
		// A page in a top tab sits at depth 1 of its NavPath and counts as part of the home stack.
		assertEquals(1, grid.getImpl().getNavPath().getDepth());
		assertTrue(grid.getImpl().isInHomeStack());
		StartDriver.waitFor(() -> grid.gridAdapter.getCount() == 8);
		assertEquals(8, grid.gridAdapter.getCount());

		// a channel opened in a tab stays in it, and Back goes back in the tab
		PagesDriver.playTabs(home);
		// playTabs was installed just before this, so the square click below starts its channel
		// inside home, where getCurrentActivity can see it.
		SquaresActivity squares = (SquaresActivity) PagesDriver.tab(home, "squares");
		((GridView) squares.findViewById(ViewIds.grid)).performItemClick(null, 0, 0);
		NavPath path = squares.getImpl().getNavPath();
		// Opening the channel deepens the squares page's NavPath from 1 to 2.
		assertEquals(2, path.getDepth());
		assertTrue(home.getCurrentActivity() instanceof ListActivity);
		assertEquals("Apps", home.getCurrentActivity().getTitle());
		// Back goes to the host, not to the page in the tab, which brings the path back to 1 and
		// makes the squares page current again.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, path.getDepth());
		assertTrue(home.getCurrentActivity() instanceof SquaresActivity);
	}

	@Test
	public void guideShowsOnFirstUseOnly() throws Exception {
		// The server is started by hand because Launch is started directly here, not through
		// StartDriver.launch.
		StartDriver.server();
		Launch launch = (Launch) StartDriver.start(new Intent(RuntimeEnvironment.getApplication(), Launch.class));
		// The guide appears asynchronously after Launch starts.
		StartDriver.waitFor(() -> launch.guide != null);
		ViewGroup content = (ViewGroup) launch.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GuideView);
		// A click on guide page 0 leaves Launch running, and a click on page 1 finishes it and
		// starts home with x_home set to true.
		launch.guide.onClickPage(0, null);
		assertFalse(launch.isFinishing());
		launch.guide.onClickPage(1, null);
		assertTrue(launch.isFinishing());
		assertTrue(PagesDriver.nextIntent().getBooleanExtra("x_home", false));

		// A second launch in the same test finishes with no guide, so the first use is remembered
		// beyond the first Launch activity.
		Launch again = (Launch) StartDriver.start(new Intent(RuntimeEnvironment.getApplication(), Launch.class));
		StartDriver.waitFor(() -> again.isFinishing());
		assertTrue(again.isFinishing());
		assertEquals(null, again.guide);
	}
}
