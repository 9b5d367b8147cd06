/*
 * Robolectric tests of push messages from the registration through to the page a tap opens. The
 * first test queues a message on the stub server, launches the app, drives the data service the
 * system was asked to start, and follows the notification's intent back into the app. The second
 * test checks PushItem on its own: a message's group needs a registered app before it can show,
 * and the request code comes from the group and notify id.
 */
package com.lorrazo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.lib.XPSService;
import com.lorrazo.push.http.HttpDataService;
import com.lorrazo.stub.StubServer;
import com.lorrazo.xps.StartDriver;
import com.lorrazo.xps.activity.Launch;
import com.lorrazo.xps.base.BaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void startRegistersAndAQueuedMessageOpensItsChannel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubServer server = StartDriver.server();
		// Queued before launch, so the first poll after registration already finds it; its id is
		// kept to match the receipt.
		int id = server.push.queue("demo", "{\"title\":\"Hello\",\"content\":\"News for you\",\"target\":\"news\"}").id;
		StartDriver.launch();
		// With the shipped config, the new push id comes back to Launch, which keeps it for the next registration.
		String pushId = XPSService.getInstance().getConfig().getStrConfig("pushid");
		// The push id the stub server hands out on registration, saved in the config.
		assertEquals("p1", pushId);

		// The system starts the data service the registration asked for; its poll shows the message.
		Intent started;
		// Each call takes the next started service, so the empty loop skips the others until the
		// data service's intent appears.
		while (!HttpDataService.class.getName().equals((started = shadowOf(app).getNextStartedService()).getComponent().getClassName()))
			;
		// Built from the real start intent; startCommand(0, 1) passes no flags and start id 1.
		ServiceController<HttpDataService> service = Robolectric.buildService(HttpDataService.class, started).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A receipt is recorded as the message id and the push id joined by a colon once the poll
		// has handled the message.
		StartDriver.waitFor(() -> server.push.receipts.contains(id + ":" + pushId));
		// The service is destroyed before the checks so its polling stops.
		service.destroy();
		assertTrue(server.push.receipts.contains(id + ":" + pushId));
		Notification note = shadowOf(nm).getAllNotifications().get(0);

		// A tap starts Launch with the target, and the home page opens the channel.
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(Launch.class.getName(), tap.getComponent().getClassName());
		StartDriver.start(tap);
		// Launch opens the home page first, marked with x_home, and then the target channel page.
		Activity home = StartDriver.next();
		assertTrue(home.getIntent().getBooleanExtra("x_home", false));
		BaseActivity channel = (BaseActivity) StartDriver.next();
		assertEquals("news", channel.getData().getGuid());
	}

	@Test
	public void messageRules() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PushItem item = new PushItem();
		// The keys GROUP and Title differ in case from target and notifyid, so parsing has to
		// accept them as given.
		item.parseJson(new JSONObject("{\"GROUP\":\"demo\",\"Title\":\"T\",\"target\":\"news\",\"notifyid\":\"7\",\"sound\":\"none\"}"));
		// Without a registered app a message of a group has nowhere to go.
		assertFalse(item.show(context, new Notification()));
		// Registering the group with Launch as its activity gives the message somewhere to go.
		new ServiceManager(context).registerApp("demo", null, Launch.class);
		Notification note = new Notification();
		assertTrue(item.show(context, note));
		assertEquals("news", shadowOf(note.contentIntent).getSavedIntent().getStringExtra("x_target"));
		// The request code is the hash of the group followed by the notify id, here the string
		// demo7.
		assertEquals(("demo" + 7).hashCode(), item.requestCode());
	}
}
