/*
 * Drives FormActivity and SettingActivity from the launched app and reads what the server received
 * from its recorded posts and tokens. A form is filled through its field views, found by
 * XPSFormField name in fieldMap, and sent by clicking each submit-typed view. A refusal shows as
 * the title of the latest alert dialog. Settings rows are tapped through the preference list with
 * the main looper idled, so their dialogs and started intents can be read straight after. Login
 * keeps a token in XPSConfig, which auto-login renews on the next launch and logout clears.
 */
package com.lorrazo.xps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.stub.StubServer;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xps.StartDriver;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.bar.ContextMenuChooser;
import com.lorrazo.xps.base.DataCache;
import com.lorrazo.xps.dialog.SearchDialog;
import com.lorrazo.xps.dialog.SignDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Forms, login and logout, and the settings page, run from Launch against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormsTest {

	/**
	 * fieldMap maps each field's view to its XPSFormField. This scans it for the first field with
	 * the given name and returns that field's view, or null when no field has the name.
	 */
	static View field(FormActivity form, String name) {
		for (Object o : form.fieldMap.entrySet())
			if (name.equals(((XPSFormField) ((Map.Entry) o).getValue()).name))
				return (View) ((Map.Entry) o).getKey();
		return null;
	}

	/**
	 * Walks the tree depth first, a parent before its children, appending every view of the class
	 * to found and returning that same list.
	 */
	static <T extends View> List<T> find(View v, Class<T> cls, List<T> found) {
		if (cls.isInstance(v))
			found.add(cls.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			find(((ViewGroup) v).getChildAt(i), cls, found);
		return found;
	}

	static void submit(FormActivity form) {
		// Every view tagged with a submit-type field is clicked, so a form with two submit buttons
		// has both clicked.
		for (View b : find(form.findViewById(ViewIds.formContainer), View.class, new ArrayList<View>()))
			if (b.getTag() instanceof XPSFormField && XPSFormField.TYPE_SUBMIT == ((XPSFormField) b.getTag()).type)
				b.performClick();
	}

	static String alertTitle() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert was shown or the latest one is no longer showing; an alert without a
		// title gives the string "null".
		return alert == null || !alert.isShowing() ? null : String.valueOf(shadowOf(alert).getTitle());
	}

	static StubServer.Call post(StubServer server, String form) {
		// The server records posts from its own threads, so the list is read under its lock. The
		// first post whose query has form equal to the name is returned, or null if there is none.
		synchronized (server.posts) {
			for (StubServer.Call c : server.posts)
				if (form.equals(c.query.get("form")))
					return c;
		}
		return null;
	}

	static SettingActivity openSettings(Activity from) throws Exception {
		// Opens the settings channel and takes the page it starts.
		new XPSDataIntent(from, XPSService.getInstance().getSettingChannel()).open(from);
		return (SettingActivity) StartDriver.next();
	}

	/** Taps a row of the settings list, as the user does. */
	static void tap(SettingActivity settings, Preference pref) {
		ListView list = settings.getListView();
		// Finds the row that holds this very preference object and clicks it, with its position as
		// the id; a preference not in the list is never clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref)
				list.performItemClick(null, i, i);
		// Idling the main looper runs what the click posted, so its dialog or intent exists on
		// return.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void login(SettingActivity settings, String user, String pass) {
		tap(settings, settings.findPreference("login"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The login dialog's first EditText takes the user name and the second the password.
		List<EditText> texts = find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
		texts.get(0).setText(user);
		texts.get(1).setText(pass);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button starts the login, and idling runs its posted work. The server's
		// answer may still come later, which is why callers wait for it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static HashMap option(String name) {
		// Map.of is immutable, so it is copied into a HashMap; option("News") gives the name News
		// and the value news.
		return new HashMap(Map.of("name", name, "value", name.toLowerCase()));
	}

	@Test
	public void aChooserGivenOtherOptionsStartsAtTheFirstOrTheTitle() {
		View anchor = new View(RuntimeEnvironment.getApplication());
		anchor.setId(100);
		ContextMenuChooser chooser = new ContextMenuChooser(anchor);
		chooser.setTitle("Topic");
		chooser.setItems(List.of(option("News"), option("Photos"), option("Other")));
		chooser.populateMenu(new ContextMenuBuilder(anchor.getContext()), anchor);
		// Menu item id 103 picks Other, so the selected value is its lower-case value.
		assertTrue(chooser.onMenuItemSelected(new RoboMenuItem(103)));
		assertEquals("other", chooser.getSelectedValue());
		chooser.setItems(List.of(option("News")));
		// Given new options, the display starts at the first option's name.
		assertEquals("News", chooser.getDisplayValue());
		// a list whose every entry is skipped: two pairs, no name
		chooser.setItems(List.of(new HashMap(Map.of("a", "1", "b", "2"))));
		assertNull(chooser.getSelectedValue());
		assertEquals("Topic", chooser.getDisplayValue());
	}

	@Test
	public void formIsCheckedAndPosted() throws Exception {
		Activity home = StartDriver.launch();
		StubServer server = StartDriver.server();
		new XPSDataIntent(home, StartDriver.channel("survey")).open(home);
		final FormActivity form = (FormActivity) StartDriver.next();
		StartDriver.waitFor(() -> !form.fieldMap.isEmpty());

		// select: the second option, from the dialog
		View topic = field(form, "topic");
		topic.performClick();
		SearchDialog search = (SearchDialog) ShadowDialog.getLatestDialog();
		((ListView) search.findViewById(ViewIds.list)).performItemClick(null, 1, 1);
		// Tapping the select field opens a SearchDialog; row 1 is Photos, whose value becomes the
		// field view's tag.
		assertEquals("photos", topic.getTag());
		// checkbox: on by default, unchecked
		((ViewGroup) field(form, "subscribe")).getChildAt(0).performClick();
		// signature: one stroke, confirmed
		((ViewGroup) field(form, "signature")).getChildAt(0).performClick();
		SignDialog sign = (SignDialog) ShadowDialog.getLatestDialog();
		View pad = ((ViewGroup) sign.findViewById(ViewIds.signContainer)).getChildAt(0);
		// The pad is given a 200 by 100 size and drawn once before the stroke. The down, move and
		// up events then draw one line from (10, 10) to (150, 80), and the nav button confirms it.
		pad.layout(0, 0, 200, 100);
		pad.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 80, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 80, 0));
		sign.findViewById(ViewIds.navButton).performClick();

		// the required message is missing: refused
		((EditText) field(form, "name")).setText("Ann");
		submit(form);
		// With the required message empty, the form is refused by an alert and nothing is posted.
		assertEquals("Message is required", alertTitle());
		assertNull(post(server, "feedback"));

		((EditText) field(form, "message")).setText("Hello there");
		submit(form);
		StartDriver.waitFor(() -> post(server, "feedback") != null);
		Map<String, String> fields = post(server, "feedback").fields;
		// The post carries the typed fields, the topic value, 0 for the unchecked box, a source
		// value the test never set, and the signature sent as a BASE64 image named sign.png.
		assertEquals("Ann", fields.get("name"));
		assertEquals("photos", fields.get("topic"));
		assertEquals("0", fields.get("subscribe"));
		assertEquals("Hello there", fields.get("message"));
		assertEquals("app", fields.get("source"));
		assertEquals("BASE64", fields.get("signature.encode"));
		assertEquals("sign.png", fields.get("signature.name"));
		// the HTML answer (rdatatype 3) is shown in a web page
		StartDriver.waitFor(() -> form.isFinishing());
		Intent web = PagesDriver.nextIntent();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(((XPSChannel) DataCache.lookup(web.getIntExtra("x_data_hash", 0))).link.endsWith(".htm"));
	}

	@Test
	public void backAfterAPostInATabComesBackToTheForm() throws Exception {
		BottomTabActivity home = (BottomTabActivity) StartDriver.launch();
		PagesDriver.playTabs(home);
		final FormActivity form = (FormActivity) PagesDriver.tab(home, "survey");
		StartDriver.waitFor(() -> !form.fieldMap.isEmpty());
		((EditText) field(form, "name")).setText("Ann");
		((EditText) field(form, "message")).setText("Hello there");
		submit(form);
		// Inside a bottom tab, the web answer replaces the form as the tab's current page without
		// finishing the form.
		StartDriver.waitFor(() -> home.getCurrentActivity() instanceof WebActivity);
		assertFalse(form.isFinishing());
		// Back on the tab host returns the tab to a FormActivity, whose fields load again.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		final FormActivity again = (FormActivity) home.getCurrentActivity();
		StartDriver.waitFor(() -> !again.fieldMap.isEmpty());
		assertNotNull(field(again, "name"));
	}

	@Test
	public void aCommentChannelPostsTheCommentAndListsIt() throws Exception {
		Activity home = StartDriver.launch();
		new XPSDataIntent(home, StartDriver.channel("comments")).open(home);
		final FormActivity form = (FormActivity) StartDriver.next();
		StartDriver.waitFor(() -> !form.fieldMap.isEmpty());
		((EditText) field(form, "title")).setText("Fine fair");
		((EditText) field(form, "content")).setText("We liked it");
		submit(form);
		// Posting in a comment channel finishes the form and opens the channel's comment list,
		// where the new comment appears.
		final ListActivity comments = (ListActivity) StartDriver.next();
		StartDriver.waitFor(() -> comments.adapter.getCount() == 1);
		assertEquals("Fine fair", ((XPSData) comments.adapter.getItemData(0)).getTitle());
		assertTrue(form.isFinishing());
	}

	@Test
	public void loginChecksThePasswordAndLogoutReturnsToLaunch() throws Exception {
		Activity home = StartDriver.launch();
		StubServer server = StartDriver.server();
		final XPSConfig config = XPSService.getInstance().getConfig();
		SettingActivity settings = openSettings(home);

		login(settings, "demo", "wrong-password");
		// A wrong password shows an alert titled Login failed and stores no token.
		StartDriver.waitFor(() -> alertTitle() != null && alertTitle().startsWith("Login failed"));
		assertTrue(alertTitle().startsWith("Login failed"));
		assertNull(config.getUserToken());

		((CheckBoxPreference) settings.findPreference("login_auto")).setChecked(true);
		// login_auto is set before the good login so that the next launch signs in by itself.
		login(settings, "demo", "demo123");
		StartDriver.waitFor(() -> config.getUserToken() != null);
		// server.tokens maps each issued token to its user, and the login row's summary shows the
		// user name.
		assertEquals("demo", server.tokens.get(config.getUserToken()));
		assertEquals("demo", settings.findPreference("login").getSummary());
		// then the login redirect page of the skin
		Intent redirect = PagesDriver.nextIntent();
		assertEquals(WebActivity.class.getName(), redirect.getComponent().getClassName());

		// with auto-login on, the next start signs in again
		settings.finish();
		int logins = server.tokens.size();
		home = StartDriver.launch();
		// The relaunch adds exactly one token.
		assertEquals(logins + 1, server.tokens.size());

		// logout, from the settings page's nav bar
		settings = openSettings(home);
		// With a user logged in, the settings nav bar shows a logout button; tapping it starts
		// Launch, clears the token and finishes the page.
		View logout = settings.findViewById(ViewIds.navButton);
		assertEquals(View.VISIBLE, logout.getVisibility());
		logout.performClick();
		Intent launch = PagesDriver.nextIntent();
		assertEquals(Launch.class.getName(), launch.getComponent().getClassName());
		assertNull(config.getUserToken());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void settingsItemsDoTheirJobs() throws Exception {
		Activity home = StartDriver.launch();
		XPSConfig config = XPSService.getInstance().getConfig();
		// a share account bound before the page opens
		home.getSharedPreferences("sinaweibo_oauth", 0).edit().putString("id", "sina-key").putString("access_token", "t")
				.putLong("access_expires", System.currentTimeMillis() + 86400000L).commit();
		// A one-element array lets the anonymous receiver count ACTION_CONFIG_UPDATED broadcasts.
		final int[] updates = { 0 };
		LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				updates[0]++;
			}
		}, new IntentFilter(Res.ACTION_CONFIG_UPDATED));
		SettingActivity settings = openSettings(home);

		// preferences go into the config
		((ListPreference) settings.findPreference("font_size")).setValue("20");
		((ListPreference) settings.findPreference("img_download")).setValue("2");
		// A changed ListPreference goes straight into XPSConfig, and font size 20 is summarised as
		// Large.
		assertEquals(20, config.getFontSize());
		assertEquals(2, config.getDownloadImage());
		assertEquals("Large", settings.findPreference("font_size").getSummary());

		// about and version (the group is the app's own, so about_ent takes them); the about page
		assertEquals("About XPS Reader", settings.findPreference("about_ent").getTitle());
		assertEquals("XPS Reader 1.0", settings.findPreference("about_ent").getSummary());
		// The about row opens a WebActivity at the config's about-us URL.
		tap(settings, settings.findPreference("about_ent"));
		Intent about = PagesDriver.nextIntent();
		assertEquals(WebActivity.class.getName(), about.getComponent().getClassName());
		assertEquals(config.getAboutusUrl(), ((XPSChannel) DataCache.lookup(about.getIntExtra("x_data_hash", 0))).link);

		// the app recommended by SMS and e-mail
		tap(settings, settings.findPreference("about_share_sms"));
		// SMS and e-mail recommendations arrive wrapped in a chooser intent, whose EXTRA_INTENT
		// holds the real one naming Demo Reader.
		Intent sms = (Intent) PagesDriver.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sms.getStringExtra("sms_body").contains("Demo Reader"));
		tap(settings, settings.findPreference("about_share_email"));
		Intent mail = (Intent) PagesDriver.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Try Demo Reader", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// share accounts listed bound/unbound, unbound on tap
		Preference sina = settings.findPreference("share_" + StringIds.TEXT_SHARE_SINAWEIBO);
		// A bound account reads Bound and an unbound one Not bound; tapping the bound one unbinds
		// it and removes its access token.
		assertEquals("Bound", sina.getSummary());
		assertEquals("Not bound", settings.findPreference("share_" + StringIds.TEXT_SHARE_TWITTER).getSummary());
		tap(settings, sina);
		assertEquals("Not bound", sina.getSummary());
		assertNull(home.getSharedPreferences("sinaweibo_oauth", 0).getString("access_token", null));

		// the forms of the settings area open in FormActivity
		tap(settings, settings.findPreference("form_feedback"));
		// Forms of the settings area open in FormActivity.
		assertEquals(FormActivity.class.getName(), PagesDriver.nextIntent().getComponent().getClassName());

		// closing tells the app the config changed
		settings.finish();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The receiver was registered before settings opened, and by the end exactly one config
		// broadcast has arrived, after the page finished.
		assertEquals(1, updates[0]);
	}
}
