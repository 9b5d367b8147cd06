/*
 * Helpers for the channel-page tests that work through Robolectric shadows of the running app
 * rather than through taps. tabIntent and tab find a tab by its child channel's position in the
 * host's data, so the host must be a BaseTabActivity whose data is an XPSChannel. playTabs
 * replaces the host's LocalActivityManager by reflection, so it only affects activities the host
 * starts after the call. nextIntent, color and installApp read or set app-wide shadow state that
 * other tests share.
 */
package com.lorrazo.xps.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Window;
import android.widget.ImageView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xps.StartDriver;
import com.lorrazo.xps.base.BaseTabActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Ways of the channel-page tests: the intent a tab host gave a tab, the page that intent starts,
 * the next activity the app asked for, an outside app that takes a link.
 */
class PagesDriver {

	/** The intent of the tab showing the child channel guid. */
	static Intent tabIntent(Activity host, String guid) {
		BaseTabActivity tabs = (BaseTabActivity) host;
		// The tab specs are tagged with the child's position as a string, so a guid found at index
		// 2 gives the spec tagged "2".
		int index = ((XPSChannel) tabs.getData()).getChilds().indexByGuid(guid);
		// getContentAsIntent gives the intent only when the spec's content was set as an intent.
		return shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(String.valueOf(index))).getContentAsIntent();
	}

	/** The page of a tab, started as the tab host would. */
	static Activity tab(Activity host, String guid) throws Exception {
		// The page is started straight from the tab's intent through StartDriver, not through the
		// host's LocalActivityManager, so playTabs plays no part here.
		return StartDriver.start(tabIntent(host, guid));
	}

	/**
	 * Plays the system's part for the pages a tab host starts inside its tabs (Robolectric's
	 * LocalActivityManager can't): each is made as an activity of the host.
	 */
	static void playTabs(final ActivityGroup host) {
		// The field is private to ActivityGroup, hence reflection; the replacement is made with
		// singleMode true, but startActivity below is overridden.
		ReflectionHelpers.setField(ActivityGroup.class, host, "mLocalActivityManager", new LocalActivityManager(host, true) {
			@Override
			public Window startActivity(String id, Intent intent) {
				Class<? extends Activity> cls;
				try {
					// The class comes from the intent's explicit component, so an intent with no
					// component fails here with a NullPointerException, and a class that is not an
					// Activity fails asSubclass with a ClassCastException.
					cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				// The id argument is ignored, so starting the same id twice builds a fresh page
				// each time; each page is taken through create, start and resume with the intent.
				Activity page = Robolectric.buildActivity(cls, intent).create().start().resume().get();
				// Recording the page as the host's current activity is what makes
				// host.getCurrentActivity() return it.
				shadowOf(host).setCurrentActivity(page);
				return page.getWindow();
			}
		});
	}

	static Intent nextIntent() {
		// Each call takes the oldest started intent off Robolectric's queue, so two calls give two
		// different starts, and null once none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The colour of an image view's first pixel (0 until it shows a bitmap). */
	static int color(ImageView view) {
		Drawable d = view.getDrawable();
		// Any drawable that is not a BitmapDrawable, or none at all, gives 0, so a test that waits
		// for an opaque colour keeps waiting until the bitmap is in.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
	}

	/** Makes an outside app take links like uri. */
	static void installApp(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.outside";
		info.activityInfo.name = "Viewer";
		// The resolve info is registered with the shadow package manager for an ACTION_VIEW intent
		// on this URI, naming a made-up viewer activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}
}
