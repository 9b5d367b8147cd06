/*
 * Plays the Android system for the app. server starts one StubServer per test and points the app's
 * saved config at it. start builds and resumes each activity the app requests, next runs the main
 * looper until a start request appears, and waitFor polls a condition while the looper runs. The
 * static state belongs to one test: forEachTest spots a new Robolectric application and drops it,
 * and stop ends the app's threads. Launch may send its push-id intent at any time, so both loops
 * catch it.
 */
package com.lorrazo.xps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSDataThread;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSService;
import com.lorrazo.stub.StubServer;
import com.lorrazo.xps.activity.Launch;
import com.lorrazo.xps.bar.GuideView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app as Android would: the stub content server from stubs/content, then Launch; the
 * driver plays only the system's part, starting each activity the app asks for. Run alone
 * (-Dtest=StartDriver) it prints what the home page shows and writes its window to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {
	/**
	 * Null until server() runs in a test and again after stop().
	 */
	static StubServer server;
	/**
	 * Every controller started in this test, finished or not, so passGuide and destroyFinished can
	 * visit them all.
	 */
	static List<ActivityController<? extends Activity>> pages = new ArrayList<ActivityController<? extends Activity>>();

	/** The app of the test that started the server and pages below. */
	static Application app;
	/** Whether the new push id came back to Launch in this test. */
	static boolean pushIdBack;

	/** Forgets the server and pages of an earlier test. */
	static void forEachTest() {
		// Robolectric gives each test a new Application, so a different instance means a new test
		// whose old server, pages and flag must go.
		if (app != RuntimeEnvironment.getApplication()) {
			stop();
			pages.clear();
			pushIdBack = false;
			app = RuntimeEnvironment.getApplication();
		}
	}

	/** The content server, one for each test, on a free port that the app's saved config names. */
	public static StubServer server() throws IOException {
		return server(new File("stubs/content"));
	}

	/** The content server of this content folder, as server(). */
	public static StubServer server(File content) throws IOException {
		forEachTest();
		// Only the first call in a test starts a server; later calls return it even when given
		// another folder.
		if (server == null) {
			// Port 0 lets the system choose a free port, which base() then reports.
			server = StubServer.start(0, content);
			XPSConfig config = XPSService.getInstance().getConfig();
			// The config is loaded for the app code before url-conf is set, so the app fetches
			// conf.xml from this server.
			config.loadConfig(app.getString(R.string.app_code), config.getGroup());
			new File(config.getPrivateStorePath()).mkdirs();
			config.setConfig("url-conf", server.base() + "/xps/conf.xml");
		}
		return server;
	}

	/** Stops the content server (at the end of a test, for tests that start their own). */
	public static void stop() {
		if (server != null)
			server.stop();
		// Cleared even when already null, so the next server() call starts a new one.
		server = null;
		endApp();
	}

	/**
	 * The app's process ends with its test: its data threads are stopped and waited for, and the
	 * crash handler it installed goes with it, so that they can't reach the next test.
	 */
	public static void endApp() {
		XPSService.getInstance().stopUpdate();
		XPSDownloader.getInstance().stopThread();
		// Waits at most 60 rounds of 50 ms, three seconds, for data threads to go idle; an
		// interrupt ends the wait early.
		for (int i = 0; i < 60 && busyThreads(); i++)
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		// Dropping the default handler keeps the one the app installed from catching errors in
		// later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** Whether a data thread is at work (idle ones only sleep). */
	static boolean busyThreads() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ((t instanceof XPSDataThread || t.getName().startsWith("XPSD"))
					&& (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED))
				return true;
		return false;
	}

	/** The top channel with this guid. */
	public static XPSChannel channel(String guid) {
		for (Object c : XPSService.getInstance().getTopChannels())
			if (guid.equals(((XPSChannel) c).getGuid()))
				return (XPSChannel) c;
		return null;
	}

	/** Whether the content server was asked for a path ending in path, with a query holding query. */
	public static boolean requested(String path, String query) {
		// The list is locked while iterating, so requests added meanwhile cannot disturb the loop.
		synchronized (server.requests) {
			for (StubServer.Call c : server.requests)
				if (c.path.endsWith(path) && String.valueOf(c.query).contains(query))
					return true;
		}
		return false;
	}

	/** Creates an activity and, unless it finishes at once, brings it to the front. */
	public static Activity start(Intent intent) throws Exception {
		// The class comes from the intent's component, so an intent without an explicit component
		// fails here.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		forEachTest();
		// create() runs onCreate; an activity that finishes there is kept in pages but is never
		// started or resumed.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
		pages.add(c);
		if (!c.get().isFinishing())
			c.start().postCreate(null).resume().visible();
		return c.get();
	}

	/** Lets the app run until it asks for an activity, and starts it (null when none came). */
	public static Activity next() throws Exception {
		// Up to 400 rounds of 50 ms, about 20 seconds, before giving up with null.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			passGuide();
			// passPushId runs first, so a push-id intent for Launch is consumed there and not
			// returned as the next page.
			passPushId();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null)
				return start(intent);
			Thread.sleep(50);
		}
		return null;
	}

	/** A first-run guide shown by Launch is passed as the user does, by tapping its end. */
	static void passGuide() {
		for (ActivityController<? extends Activity> c : pages)
			if (c.get() instanceof Launch && !c.get().isFinishing()
					&& ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0) instanceof GuideView)
				((Launch) c.get()).onGuideFinished();
	}

	/**
	 * The new push id, which comes back to Launch at any time after the start, is taken as the
	 * system would: Launch is started with it.
	 */
	static void passPushId() throws Exception {
		// Peeking leaves any other intent queued for next() to take.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (intent != null && "x_pushid".equals(intent.getStringExtra("x_target"))) {
			start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			pushIdBack = true;
		}
	}

	/** Lets background work finish until the condition holds (20 s at most). */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		waitFor(done, 400);
	}

	static void waitFor(Callable<Boolean> done, int tries) throws Exception {
		// The condition is checked before each sleep, so one that already holds returns at once;
		// tries times 50 ms is the longest wait.
		for (int i = 0; i < tries && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			passPushId();
		}
	}

	/** Destroys the pages that have finished. */
	public static void destroyFinished() {
		for (ActivityController<? extends Activity> c : pages)
			if (c.get().isFinishing() && !c.get().isDestroyed())
				c.pause().stop().destroy();
	}

	/** Launch as the launcher starts it; returns the first page it opens, once the push id is back. */
	public static Activity launch() throws Exception {
		// The server must exist first, so the config names it before Launch runs.
		server();
		start(new Intent(RuntimeEnvironment.getApplication(), Launch.class));
		Activity home = next();
		// Waiting here keeps later steps from racing the push-id restart of Launch.
		waitFor(() -> pushIdBack);
		return home;
	}

	static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	@After
	public void tearDown() {
		stop();
	}

	/** The page of a tab host's current tab, started as the tab host would (null for other pages). */
	static Activity tabPage(Activity host) throws Exception {
		if (!(host instanceof TabActivity))
			return null;
		TabHost tabs = ((TabActivity) host).getTabHost();
		// The current tab's content as an intent; tabs built from views give null.
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tabs.getCurrentTabTag())).getContentAsIntent();
		return intent != null ? start(intent) : null;
	}

	@Test
	public void home() throws Exception {
		Activity home = launch();
		assertTrue(home.getIntent().getBooleanExtra("x_home", false));
		Activity tab = tabPage(home);
		// The condition never holds, so this just runs 20 rounds, about one second, for the page
		// to load.
		waitFor(() -> false, 20);
		View decor = home.getWindow().getDecorView();
		System.out.println("Home page: " + home.getClass().getSimpleName() + " \"" + home.getTitle() + "\"");
		printTexts(decor, "  ");
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		decor.draw(canvas);
		if (tab != null) {
			// the tab's page drawn into the tab content, as the tab host shows it
			View content = home.findViewById(android.R.id.tabcontent), page = tab.getWindow().getDecorView();
			System.out.println("Tab page: " + tab.getClass().getSimpleName() + " \"" + tab.getTitle() + "\"");
			printTexts(page, "  ");
			int[] at = new int[2];
			content.getLocationInWindow(at);
			// The tab page is not laid out inside the host window, so it is sized to the tab
			// content and drawn after moving the canvas to that content's place.
			page.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.EXACTLY));
			page.layout(0, 0, content.getWidth(), content.getHeight());
			canvas.translate(at[0], at[1]);
			page.draw(canvas);
		}
		File png = new File("target/home.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to " + png.getAbsolutePath());
	}
}
