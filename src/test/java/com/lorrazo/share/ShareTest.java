/*
 * Robolectric tests of sharing: every test launches the app, loads the share config and signs out
 * all sessions first, so each service goes through its sign-in. The helpers share and weibo start
 * ShareActivity the way the app does, send fills in and taps Send, and signIn answers the sign-in
 * web page with a redirect carrying the given fragment. Assertions then read what the stub
 * services stored, what the activity started, or the latest toast. The share task's executor is
 * replaced so its work runs at once.
 */
package com.lorrazo.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.lorrazo.info.XPSArticle;
import com.lorrazo.share.tencent.TencentApi;
import com.lorrazo.share.weibo.WeiboOpenApi;
import com.lorrazo.stub.TwitterRoutes;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.StartDriver;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.activity.XPSDataIntent;
import com.weibo.net.Weibo;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing as the app starts it: ShareManager.share for a piece of content (the chooser for SMS and
 * e-mail, ShareActivity for the rest), the weibo reader's forward and comment for a weibo item. The
 * driver plays the user and the sign-in pages: it answers a sign-in with the service's redirect.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * The prefilled share text: the configured prefix with the title and then the link.
	 */
	static final String TEXT = "Reading on the demo reader: Fair http://town.example/fair";
	Activity home;
	ShareManager manager;
	/**
	 * The redirect target signIn feeds back to the web view; a page on the stub server.
	 */
	String callback;

	@Before
	public void setUp() throws Exception {
		home = StartDriver.launch();
		callback = StartDriver.server().base() + "/xps/page/about.html";
		manager = new ShareManager();
		manager.loadConfig(home);
		// sessions live as long as the process: each test starts signed out
		for (Object id : manager.getEnabledIds()) {
			// A channel without a session yields null and is skipped.
			ShareSession session = manager.getSession(home, (Integer) id);
			if (session != null)
				session.unbind();
		}
		// the share task's work runs at once, on the test's thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Restores the default executor so the override does not leak into other tests.
		ShadowPausedAsyncTask.reset();
		StartDriver.stop();
	}

	static ShareContent content(String title, String description, String link) {
		ShareContent c = new ShareContent();
		c.title = title;
		c.description = description;
		c.link = link;
		return c;
	}

	/** ShareActivity as ShareManager.share starts it for a channel. */
	ShareActivity share(int channel) throws Exception {
		assertTrue(manager.share(home, channel, content("Fair", "The fair is open.", "http://town.example/fair")));
		// The manager starts ShareActivity for a result; the driver starts the same intent as a
		// real page.
		return (ShareActivity) StartDriver.start(shadowOf(home).getNextStartedActivityForResult().intent);
	}

	/** ShareActivity as the weibo reader starts it for a Sina weibo item, the session open (setUp). */
	ShareActivity weibo(int mode, String guid) throws Exception {
		XPSArticle item = new XPSArticle();
		item.guid = guid;
		item.title = "First post";
		// The service property in extProps is what marks the item as a Sina weibo post.
		item.extProps = new JsonPropSet(new JSONObject("{\"service\":\"sina\"}"));
		XPSDataIntent intent = new XPSDataIntent(home, item);
		intent.setClass(home, ShareActivity.class);
		// EXTRA_UID carries the mode, a forward or a comment.
		intent.putExtra(Intent.EXTRA_UID, mode);
		return (ShareActivity) StartDriver.start(intent);
	}

	static void send(ShareActivity page, String text) {
		// A null text keeps whatever the page filled in itself.
		if (text != null)
			((EditText) page.findViewById(ViewIds.shareText)).setText(text);
		page.findViewById(ViewIds.shareSend).performClick();
		// Idling the main looper lets the work that Send posted run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the sign-in page the dialog has loaded with the redirect to the callback; returns that page. */
	String signIn(String fragment) {
		AuthDialog dialog = (AuthDialog) ShadowDialog.getLatestDialog();
		// 100 ms of looper time lets the dialog load its sign-in page before the URL is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String page = shadowOf(dialog.webView).getLastLoadedUrl();
		// The client is handed the callback with the fragment after '#', as a browser would be
		// after a sign-in.
		shadowOf(dialog.webView).getWebViewClient().shouldOverrideUrlLoading(dialog.webView, callback + "#" + fragment);
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	@Test
	public void sinaSignsInThenPosts() throws Exception {
		ShareActivity page = share(StringIds.TEXT_SHARE_SINAWEIBO);
		assertEquals(TEXT, ((TextView) page.findViewById(ViewIds.shareText)).getText().toString());
		send(page, null);
		// Debug logging is on only while signing in, so the log check below covers the debug
		// output of that step.
		XLog.getLog().setLevel(Log.DEBUG);
		String signIn = signIn("access_token=sina-token&expires_in=3600");
		XLog.getLog().setLevel(Log.INFO);
		assertTrue(signIn, signIn.startsWith(Weibo.URL_OAUTH2_ACCESS_AUTHORIZE + "?client_id=sina-key"));
		// the debug log keeps no access token
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("sina-token")));
		assertTrue(page.isFinishing());
		WeiboOpenApi api = new WeiboOpenApi(home);
		assertEquals(TEXT, ((Status) api.getItems(null).get(0)).title);
		// one status a page: page 2 holds the one before the newest
		api.publish("w1", "Later");
		ShareQuery query = new ShareQuery();
		query.page = 2;
		query.pageSize = 1;
		assertEquals(TEXT, ((Status) api.getItems(query).get(0)).title);
	}

	@Test
	public void tencentSignsInThenPosts() throws Exception {
		ShareActivity page = share(StringIds.TEXT_SHARE_TENCENTWEIBO);
		send(page, null);
		// The fragment also carries openid and openkey besides the token.
		assertTrue(signIn("access_token=qq-token&expires_in=604800&openid=qq1&openkey=k1").contains("client_id=tencent-key"));
		assertTrue(page.isFinishing());
		assertEquals(TEXT, ((Status) new TencentApi().getItems(null).get(0)).title);
	}

	@Test
	public void facebookSignsInThenPosts() throws Exception {
		ShareActivity page = share(StringIds.TEXT_SHARE_FACEBOOK);
		send(page, null);
		// the sign-in activity signs in and hands back its token
		Intent signIn = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("fb-key", signIn.getStringExtra("client_id"));
		// The result is delivered by hand with a token and expiry as extras, then the looper runs
		// the follow-up.
		shadowOf(page).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token").putExtra("expires_in", "3600"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		JSONObject attachment = Facebook.wall.get(0).getJSONObject("attachment");
		assertEquals("From the demo reader: Fair", attachment.getString("name"));
		assertEquals("Have a look: The fair is open.", attachment.getString("description"));
		assertEquals("http://town.example/fair", attachment.getString("href"));
		// The attachment's image is the blue.png on the stub server.
		assertEquals(StartDriver.server().base() + "/xps/img/blue.png", attachment.getJSONArray("media").getJSONObject(0).getString("src"));
	}

	@Test
	public void twitterSignsInThenPosts() throws Exception {
		ShareActivity page = share(StringIds.TEXT_SHARE_TWITTER);
		send(page, null);
		assertTrue(signIn("access_token=tw-token").startsWith(StartDriver.server().base() + "/twitter/oauth2/authorize?client_id=tw-key"));
		assertTrue(page.isFinishing());
		// Each tweet is stored as an array whose second entry is the text.
		assertEquals(TEXT, TwitterRoutes.tweets.get(0)[1]);
	}

	@Test
	public void forwardAndCommentChangeCounts() throws Exception {
		ShareActivity page = weibo(StringIds.shareForward, "w9");
		EditText text = (EditText) page.findViewById(ViewIds.shareText);
		// 150 characters are typed but only 140 are kept, and the counter shows 0 left.
		text.setText(new String(new char[150]).replace('\0', 'a'));
		assertEquals(140, text.length());
		assertEquals("0", ((TextView) page.findViewById(ViewIds.shareCounter)).getText().toString());
		// forward, and comment too
		((CheckBox) page.findViewById(ViewIds.shareOption)).setChecked(true);
		send(page, "Well said");
		signIn("access_token=sina-forward&expires_in=3600");
		assertTrue(page.isFinishing());
		WeiboOpenApi api = new WeiboOpenApi(home);
		// The counts are reposts then comments: the forward with a comment gives 1 and 1, and the
		// separate comment below raises comments to 2.
		assertArrayEquals(new int[] { 1, 1 }, api.getCounts("w9"));
		send(weibo(StringIds.shareComment, "w9"), "Me too");
		assertArrayEquals(new int[] { 1, 2 }, api.getCounts("w9"));
		assertEquals("Me too", ((Status) api.getComments("w9", null).get(0)).title);
		assertEquals("Well said", ((Status) api.getReposts("w9", null).get(0)).title);
	}

	@Test
	public void errorsAreReportedAndSendCanBeRetried() throws Exception {
		ShareActivity page = share(StringIds.TEXT_SHARE_SINAWEIBO);
		send(page, null);
		// An error fragment instead of a token: the network error toast is shown and the page
		// stays open for a retry.
		signIn("error=invalid_client&error_code=21323");
		assertEquals(home.getString(StringIds.error_network), ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		send(page, null);
		signIn("access_token=sina-retry&expires_in=3600");
		assertTrue(page.isFinishing());
		// the same text again: Sina refuses it, the hint is shown
		send(share(StringIds.TEXT_SHARE_SINAWEIBO), null);
		assertEquals(home.getString(StringIds.shareErrorHint), ShadowToast.getTextOfLatestToast());
		// an empty comment
		page = weibo(StringIds.shareComment, "w2");
		send(page, "");
		// An empty comment reports the general error with this code, and Send is enabled again so
		// the user can retry.
		assertEquals(home.getString(StringIds.error_general, 65544), ShadowToast.getTextOfLatestToast());
		assertTrue(page.findViewById(ViewIds.shareSend).isEnabled());
	}

	@Test
	public void smsAndEmailReachTheChooser() throws Exception {
		// SMS and e-mail open the system chooser, not ShareActivity.
		ShareContent c = content("Fair", "The fair is open.", "http://town.example/fair");
		assertTrue(manager.share(home, StringIds.TEXT_SHARE_SMS, c));
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("sms:", sms.getDataString());
		assertEquals(TEXT, sms.getStringExtra("sms_body"));
		assertTrue(manager.share(home, StringIds.TEXT_SHARE_EMAIL, c));
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("From the demo reader: Fair", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The e-mail text is the prefix with the description and then the link.
		assertEquals("Have a look: The fair is open. http://town.example/fair", mail.getStringExtra(Intent.EXTRA_TEXT));
		// configured texts that leave room for 2 chars: the title or description is elided
		manager.weiboText = "a".repeat(116);
		manager.emailContent = "a".repeat(498);
		assertTrue(manager.share(home, StringIds.TEXT_SHARE_SMS, c));
		sms = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The 4-character title Fair does not fit in the 2 characters left, so only ... stays
		// between the configured text and the link.
		assertEquals(manager.weiboText + "... http://town.example/fair", sms.getStringExtra("sms_body"));
		assertTrue(manager.share(home, StringIds.TEXT_SHARE_FACEBOOK, c));
		// The description is cut the same way, leaving only ... after the configured text in the
		// extra that ShareActivity gets.
		assertEquals(manager.emailContent + "...", shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
