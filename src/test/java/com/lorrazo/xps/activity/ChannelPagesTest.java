/*
 * Opens the channel pages of each uiType from the home page's tabs through PagesDriver. It checks
 * what each page lists and which activity a tap starts, read from the started intent's component
 * and from extras such as x_index and x_target. Grids search either locally or through the server,
 * and the town home has a banner pager. App-link items open an in-app page until
 * PagesDriver.installApp registers a handler for the link, and the app link itself after that.
 */
package com.lorrazo.xps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.ui.widget.CoverFlow;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.StartDriver;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.activity.custom.ZhgdHome;
import com.lorrazo.xps.base.GridSizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The channel pages of each uiType, opened from the home page's tabs: their items, a tap on an
 * item, the search bar, the banner, and items that lead to an outside app.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelPagesTest {

	@After
	public void tearDown() {
		StartDriver.stop();
	}

	static String target(Intent intent) {
		// Throws a NullPointerException for an implicit intent that has no component.
		return intent.getComponent().getClassName();
	}

	@Test
	public void gridFiltersAndSearchesTheServer() throws Exception {
		Activity home = StartDriver.launch();
		GridActivity photos = (GridActivity) PagesDriver.tab(home, "photos");
		// The photos channel has four items once loaded.
		StartDriver.waitFor(() -> photos.gridAdapter.getCount() == 4);
		EditText text = (EditText) photos.findViewById(ViewIds.search_text);
		text.setText("Photo 2");
		photos.findViewById(ViewIds.search_button).performClick();
		// The keyword filters the loaded items at once, with no wait for the server, leaving one.
		assertEquals(1, photos.gridAdapter.getCount());
		GridView grid = (GridView) photos.findViewById(ViewIds.grid);
		grid.performItemClick(null, 0, 0);
		Intent open = PagesDriver.nextIntent();
		assertEquals(ImageReader.class.getName(), target(open));
		// x_index is the item's index in the full channel, read from the adapter, because position
		// 0 of the filtered grid need not be item 0.
		assertEquals(photos.gridAdapter.getItemIndex(0), open.getIntExtra("x_index", -1));
		photos.findViewById(ViewIds.clear_button).performClick();
		// Clearing the search restores all four items.
		assertEquals(4, photos.gridAdapter.getCount());

		// mode 3: the keyword goes to the server
		TopTabActivity tabs = (TopTabActivity) PagesDriver.tab(home, "tabs");
		GridActivity pictures = (GridActivity) PagesDriver.tab(tabs, "tab-photos");
		StartDriver.waitFor(() -> pictures.gridAdapter.getCount() == 8);
		EditText keyword = (EditText) pictures.findViewById(ViewIds.search_text);
		keyword.setText("Photo 3");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The IME search action sends the keyword to the server. The wait ends once a request with
		// keyword=Photo 3 in its query has been seen and the grid has been reloaded with one item.
		StartDriver.waitFor(() -> StartDriver.requested("", "keyword=Photo 3") && pictures.gridAdapter.getCount() == 1);
		assertEquals(1, pictures.gridAdapter.getCount());
	}

	@Test
	public void aOneColumnGridWithAnAddedWidthIsSized() throws Exception {
		Activity home = StartDriver.launch();
		XAttributeSet attribs = new XAttributeSet(0);
		attribs.setAttribute("colCount", 1);
		// narrower, then wider than the column
		for (int add : new int[] { 100, 5000 }) {
			attribs.setAttribute("width_add", add);
			GridSizer sizer = new GridSizer();
			assertTrue(sizer.applyLayout(attribs, new View(home)));
			// With one column and an added width of either 100 or 5000, applyLayout must report
			// success and itemWidth must equal the added width exactly.
			assertEquals(add, sizer.itemWidth);
		}
	}

	@Test
	public void squaresBannerAndOutsideApps() throws Exception {
		Activity home = StartDriver.launch();
		SquaresActivity squares = (SquaresActivity) PagesDriver.tab(home, "squares");
		// The squares page has two tiles and shows the channel title.
		assertEquals(2, squares.adapter.getCount());
		assertEquals("Squares", ((TextView) squares.findViewById(ViewIds.title)).getText().toString());

		ZhgdHome town = (ZhgdHome) PagesDriver.tab(home, "town");
		// The town home is a SquaresActivity too, with its own two tiles and a banner pager.
		assertEquals(2, ((SquaresActivity) town).adapter.getCount());
		View banner = town.findViewById(ViewIds.pager);
		// Banner pages are found by their index tag; page 1 exists only once the banner has
		// loaded.
		StartDriver.waitFor(() -> banner.findViewWithTag(1) != null);
		banner.findViewWithTag(1).performClick();
		Intent article = PagesDriver.nextIntent();
		assertEquals(ArticleActivity.class.getName(), target(article));
		// Tapping banner page 1 opens its article at index 1.
		assertEquals(1, article.getIntExtra("x_index", -1));

		// a channel checking for an app: the article without it, the app with it
		GridView tiles = (GridView) town.findViewById(ViewIds.grid);
		int maps = ((XPSChannel) town.getData()).getChilds().indexByGuid("maps-app");
		tiles.performItemClick(null, maps, 0);
		Intent fallback = PagesDriver.nextIntent();
		assertEquals(ArticleActivity.class.getName(), target(fallback));
		assertEquals("b1", fallback.getStringExtra("x_target"));
		PagesDriver.installApp("mapsapp://home");
		tiles.performItemClick(null, maps, 0);
		assertEquals("mapsapp://home", PagesDriver.nextIntent().getDataString());

		// items of an app-link channel (contentType 9) open the app, or its page without it
		int links = ((XPSChannel) town.getData()).getChilds().indexByGuid("applinks");
		GridActivity apps = (GridActivity) StartDriver.start(new XPSDataIntent(town, (XPSChannel) town.getData(), links));
		StartDriver.waitFor(() -> apps.gridAdapter.getCount() == 2);
		GridView appGrid = (GridView) apps.findViewById(ViewIds.grid);
		// Each app-link item first opens its web page, and once its URI is handled, the app link
		// itself.
		appGrid.performItemClick(null, 0, 0);
		assertTrue(PagesDriver.nextIntent().getDataString().endsWith("/xps/page/web.html"));
		PagesDriver.installApp("mapsapp://open?q=town");
		appGrid.performItemClick(null, 0, 0);
		assertEquals("mapsapp://open?q=town", PagesDriver.nextIntent().getDataString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void homeDrawsAfterTheSquareTiles() throws Exception {
		Activity home = StartDriver.launch();
		PagesDriver.tab(home, "squares");
		PagesDriver.tab(home, "town");
		View decor = home.getWindow().getDecorView();
		// There is no assertion: the step passes if drawing the whole window after both square
		// pages were shown does not throw. Bitmap.createBitmap throws for a zero width or height,
		// so the decor must already have a size.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void groupListPicturesCoverFlowTilesAndWeb() throws Exception {
		Activity home = StartDriver.launch();
		GroupListActivity sections = (GroupListActivity) PagesDriver.tab(home, "sections");
		StartDriver.waitFor(() -> sections.adapter.getCount() > 2);
		int local = ((XPSChannel) sections.channel.getChilds().get(0)).getChilds().size();
		int videos = ((XPSChannel) sections.channel.getChilds().get(1)).getChilds().size();
		// The adapter holds one header per group plus each group's items, so with 3 local items
		// the count is 2 + 3 + videos.
		assertEquals(2 + local + videos, sections.adapter.getCount());
		ListView list = (ListView) sections.findViewById(ViewIds.list);
		// the first item of the second group
		list.performItemClick(null, 2 + local, 0);
		Intent video = PagesDriver.nextIntent();
		assertEquals(MediaActivity.class.getName(), target(video));

		PictureActivity gallery = (PictureActivity) PagesDriver.tab(home, "gallery");
		// The gallery slide holds eight pictures once loaded, and its title shows the first one's
		// title.
		StartDriver.waitFor(() -> gallery.slide.count() == 8);
		TextView title = (TextView) gallery.findViewById(ViewIds.title);
		assertEquals(((XPSData) gallery.channel.getChilds().get(0)).getTitle(), title.getText().toString());
		gallery.findViewById(ViewIds.openButton).performClick();
		assertEquals(ImageReader.class.getName(), target(PagesDriver.nextIntent()));

		CoverFlowActivity covers = (CoverFlowActivity) PagesDriver.tab(home, "coverflow");
		StartDriver.waitFor(() -> covers.adapter.getCount() == 8);
		((CoverFlow) covers.findViewById(ViewIds.coverFlow)).performItemClick(null, 2, 2);
		// The coverflow passes position 2 on as x_index 2.
		assertEquals(2, PagesDriver.nextIntent().getIntExtra("x_index", -1));

		PagesDriver.playTabs((BottomTabActivity) home);
		WP7Activity metro = (WP7Activity) PagesDriver.tab(home, "metro");
		assertEquals(1, metro.pagerAdapter.getCount());
		assertEquals(2, metro.windows.get(0).getCount());
		StartDriver.waitFor(() -> metro.pager.getChildCount() > 0);
		((AdapterView) metro.pager.getChildAt(0)).performItemClick(null, 1, 0);
		assertEquals("Weibo", ((BottomTabActivity) home).getCurrentActivity().getTitle());

		WebActivity web = (WebActivity) PagesDriver.tab(home, "web");
		WebView view = (WebView) web.findViewById(ViewIds.webView);
		StartDriver.waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
		// The web channel loads a local file ending in index.htm.
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("file://"));
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("index.htm"));
	}
}
