/*
 * Robolectric tests for the background side of the app. They cover heartbeat and push alarms, GCM
 * registration and messages, the Urban Airship channel update, the event database, the beacon
 * wake-up chain and ABServerService's registry. storeAppJson saves the stub app JSON the way the
 * splash would, and setLocation plants a GPS fix; most service tests need both first. askServer
 * and tellServer talk to ABServerService through Messengers wrapped around its binder. wakeUp
 * registers that binder for bindService. runServices starts AppsBuilderServices and treats a new
 * unbind as the sign that the server's reply was handled.
 */
package com.fenrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;

public class PushServicesTest extends AppDriver {

	/** the app's JSON as the splash stored it */
	static JSONObject storeAppJson() throws Exception {
		// Read relative to the working directory from the stub backend's data.
		String text = new String(Files.readAllBytes(new File("stubs/backend-data/apps/1234/infos.json").toPath()), "UTF-8");
		// The {server} placeholder is replaced so every URL in the JSON points at the running stub
		// backend.
		JSONObject json = new JSONObject(text.replace("{server}", backend.url()));
		AppsBuilderApplication.setJsonApp(app(), json);
		return json;
	}

	static void setLocation(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		// The fix is dated now and set as the GPS provider's last known location.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	static Notification notification() {
		List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The most recently posted notification, or null when there is none.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	/**
	 * Adds every view of that type in the tree to found, parent before children.
	 */
	static <T extends View> void find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
		}
	}

	/** message 3 to the server: 1 when the application is registered */
	static int askServer(ABServerService server, String application) throws Exception {
		// A one-slot array so the anonymous handler can write the reply. A value of -1 means no
		// reply yet, which is why waitFor compares against it.
		final int[] answer = {-1};
		Message question = Message.obtain(null, 3);
		question.getData().putString("application", application);
		// Replies go to a handler on the main looper. Only what == 4 is taken as the answer, with
		// arg1 as its value.
		question.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 4) answer[0] = msg.arg1;
			}
		});
		// onBind gives the server's binder, and a Messenger around it delivers to the server's
		// handler without going through bindService.
		new Messenger(server.onBind(null)).send(question);
		waitFor("answer", () -> answer[0] != -1);
		return answer[0];
	}

	static void tellServer(ABServerService server, int what, String application) throws Exception {
		Message m = Message.obtain(null, what);
		m.getData().putString("application", application);
		new Messenger(server.onBind(null)).send(m);
		// Runs pending main-looper work so the message is handled before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void splashBroadcastSchedulesHeartbeatAndPushService() throws Exception {
		home();
		// Opening home leads to two alarms.
		waitFor("two alarms", () -> alarms().size() == 2);
		// The heartbeat is the repeating alarm (interval > 0) and the push alarm the other one,
		// since their order in the list is not fixed.
		ScheduledAlarm heartbeat = alarms().get(0).interval > 0 ? alarms().get(0) : alarms().get(1);
		ScheduledAlarm push = alarms().get(0).interval > 0 ? alarms().get(1) : alarms().get(0);
		// Five minutes: 5 * 60 * 1000 = 300000 ms.
		assertEquals(5 * 60 * 1000, heartbeat.interval);
		Intent pushIntent = shadowOf(push.operation).getSavedIntent();
		assertEquals(PushService.class.getName(), pushIntent.getComponent().getClassName());
		assertTrue(pushIntent.getBooleanExtra("gcm", false));
		// The push service is scheduled more than 25 seconds after now.
		assertTrue(push.triggerAtTime - android.os.SystemClock.elapsedRealtime() > 25000);
		// Firing the heartbeat starts a service. It is resolved through the package manager, since
		// the intent may carry no component.
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(heartbeat);
		Intent services = shadowOf(app()).getNextStartedService();
		assertEquals(AppsBuilderServices.class.getName(), app().getPackageManager().resolveService(services, 0).serviceInfo.name);
	}

	@Test
	public void heartbeatIntervalComesFromTheBroadcast() throws Exception {
		// The hb extra sets the heartbeat interval: 60000 gives a one-minute repeating alarm.
		app().sendBroadcast(new Intent(AppsBuilderApplication.AB_BROADCAST).putExtra("hb", 60000L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms().size());
		assertEquals(60000, alarms().get(0).interval);
		// An interval of 0 removes the heartbeat alarm altogether.
		app().sendBroadcast(new Intent(AppsBuilderApplication.AB_BROADCAST).putExtra("hb", 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void pushServiceRegistersWithGcmAndTheBackend() throws Exception {
		storeAppJson();
		// An empty sender list.
		Intent intent = new Intent(app(), PushService.class).putExtra("gcm", true).putStringArrayListExtra("sendersIds", new ArrayList<String>());
		// Robolectric does not run started services by itself, so the test builds the service and
		// drives onStartCommand.
		Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
		waitFor("registration", () -> backend.received("push_register").size() == 1);
		String id = PushService.getRegistrationId(app());
		assertEquals(36, id.length());
		assertTrue(backend.received("push_register").get(0).contains(id));
	}

	@Test
	public void registrationIdIsKeptWhileTheAppIsUnchanged() throws Exception {
		// Before any app JSON is stored, the registration id is the empty string.
		assertEquals("", PushService.getRegistrationId(app()));
		JSONObject json = storeAppJson();
		PushService.storeRegistrationId(app(), "reg-1");
		assertEquals("reg-1", PushService.getRegistrationId(app()));
		// Changing the stored app JSON, here its name, makes the kept id read back as empty.
		AppsBuilderApplication.setJsonApp(app(), json.put("name", "Changed"));
		assertEquals("", PushService.getRegistrationId(app()));
	}

	/** the GCM broadcast, then the service it starts */
	static void gcm(Intent message) throws Exception {
		// Sent with the GCM receive action and the app's package, so only the app's own receiver
		// gets it.
		app().sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app()).getNextStartedService();
		// The receiver's only observable effect is starting GCMIntentService, which is then run by
		// hand.
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void gcmMessageNotifiesAndItsTapOpensThePush() throws Exception {
		// The message extra is itself a JSON string carrying the open type and the text to show.
		gcm(new Intent().putExtra("pushid", "77").putExtra("message", "{\"open\":\"app\",\"message\":\"Sale today\"}"));
		waitFor("notification", () -> notification() != null);
		assertEquals("Sale today", shadowOf(notification()).getContentText());
		// it leaves the shade when tapped
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification().flags & Notification.FLAG_AUTO_CANCEL);
		waitFor("received", () -> backend.received("push_received").size() == 1);
		assertTrue(backend.received("push_received").get(0).contains("77"));
		// Opening the notification's saved intent shows the push dialog and reports the push as
		// read.
		open(shadowOf(notification().contentIntent).getSavedIntent());
		waitFor("push dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Sale today", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		waitFor("read", () -> backend.received("push_read").size() == 1);
	}

	@Test
	public void gcmLinkOpensItsUrlAndOtherTypesNotifyNothing() throws Exception {
		// A deleted_messages type posts no notification, even though the intent carries a message.
		gcm(new Intent().putExtra("message_type", "deleted_messages").putExtra("pushid", "1").putExtra("message", "{\"message\":\"x\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
		// With open set to link, tapping the notification views the URL rather than opening the
		// app.
		gcm(new Intent().putExtra("pushid", "2").putExtra("message", "{\"open\":\"link\",\"url\":\"http://example.com/sale\",\"message\":\"Go\"}"));
		waitFor("notification", () -> notification() != null);
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://example.com/sale", tap.getDataString());
	}

	@Test
	public void urbanAirshipChannelSetsAliasAndSendsTheEvent() throws Exception {
		// The device id that the channel update must turn into the push alias.
		AppsBuilderApplication.setAppsBuilderId(app(), "device-1");
		try {
			app().sendBroadcast(new Intent(PushManager.ACTION_CHANNEL_UPDATED).setPackage(app().getPackageName())
					.putExtra(PushManager.EXTRA_CHANNEL_ID, "channel-9"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("device-1", UAirship.shared().getPushManager().getAlias());
			waitFor("event", () -> backend.received("events").size() == 1);
			// The event body is a JSON object whose events field is a string holding a JSON array.
			JSONObject event = new JSONArray(new JSONObject(backend.received("events").get(0)).getString("events")).getJSONObject(0);
			assertEquals("urbanairship", event.getString("event"));
			assertEquals("channel-9", event.getString("value"));
			// Once sent, the event is removed, so the database has no batch left.
			waitFor("events cleaned up", () -> new DBEventsAdapter(app()).generateDataEventsString() == null);
		} finally {
			// UAirship is a shared singleton that outlives the test, so the alias is reset even if
			// an assertion fails.
			UAirship.shared().getPushManager().setAlias(null);
		}
	}

	@Test
	public void eventsGoInBatchesOfFiftyAndAreCleanedUp() throws Exception {
		DBEventsAdapter db = new DBEventsAdapter(app());
		assertNull(db.generateDataEventsString());
		// 51 events, one more than a batch holds.
		for (int i = 0; i < 51; i++) {
			HashMap event = new HashMap();
			event.put("event", "e");
			event.put("value", "v" + i);
			db.addEvent(event);
		}
		String[] batch = db.generateDataEventsString();
		// batch[0] is the count as text and batch[1] the JSON array, oldest first, so the first
		// value is v0.
		assertEquals("50", batch[0]);
		JSONArray events = new JSONArray(batch[1]);
		assertEquals(50, events.length());
		assertEquals("v0", events.getJSONObject(0).getString("value"));
		// Cleanup removes the counted events, leaving only v50 for the next batch.
		db.cleanupEvents(batch[0]);
		batch = db.generateDataEventsString();
		// Compares only the text before the date field, since that value differs on each run.
		assertEquals("[{\"event\":\"e\",\"value\":\"v50\"", batch[1].substring(0, batch[1].indexOf(",\"date\"")));
		db.cleanupEvents(batch[0]);
		// With no events left, the method gives null rather than an empty batch.
		assertNull(db.generateDataEventsString());
		db.close();
	}

	@Test
	public void eventsKeepTheirTextAndCloseTheirCursors() throws Exception {
		DBEventsAdapter db = new DBEventsAdapter(app());
		// A baseline of close-guard errors: an unclosed cursor would add one, so equal counts show
		// none leaked.
		int open = ShadowCloseGuard.getErrors().size();
		HashMap event = new HashMap();
		event.put("event", "share");
		event.put("value", "Sale today");
		// addEvent gives 1 here.
		assertEquals(1, db.addEvent(event));
		assertEquals(open, ShadowCloseGuard.getErrors().size());
		String[] batch = db.generateDataEventsString();
		assertEquals(open, ShadowCloseGuard.getErrors().size());
		assertEquals("Sale today", new JSONArray(batch[1]).getJSONObject(0).getString("value"));
		db.close();
	}

	/** ABServerService as the bound service, AppsBuilderServices started by the alarm's intent */
	static ABServerService wakeUp() throws Exception {
		ABServerService server = Robolectric.buildService(ABServerService.class).create().get();
		// Makes bindService to the ABServerService component connect to this instance's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ABServerService.class), server.onBind(null));
		return server;
	}

	/** the service started by intent (bindService records its intent too) */
	static Intent startedService(String action) {
		// Drains the started-service queue until an intent with the action turns up. Others are
		// consumed on the way, and null comes back if none matches.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			if (action.equals(intent.getAction())) return intent;
		}
		return null;
	}

	static void runServices() throws Exception {
		// A baseline count. The wait below ends when a connection beyond it is unbound.
		int unbound = shadowOf(app()).getUnboundServiceConnections().size();
		Robolectric.buildService(AppsBuilderServices.class, new Intent(AppsBuilderApplication.AB_SERVICES).setPackage(app().getPackageName()))
				.create().startCommand(0, 1);
		waitFor("the answer handled", () -> shadowOf(app()).getUnboundServiceConnections().size() > unbound);
	}

	@Test
	public void servicesSendHeartbeatAndStartBeaconsNearABeacon() throws Exception {
		storeAppJson();
		setLocation(44.409, 8.9355);
		wakeUp();
		runServices();
		waitFor("heartbeat", () -> backend.received("heartbeat").size() == 1);
		// Near a beacon, the services start the beacon service. It is resolved by the package
		// manager because the intent is found by action.
		Intent started = startedService(AppsBuilderApplication.AB_BEACONS_SERVICES);
		assertEquals(BeaconsService.class.getName(), app().getPackageManager().resolveService(started, 0).serviceInfo.name);
	}

	@Test
	public void servicesStoppedBeforeTheirBindConnectsUnbindIt() throws Exception {
		storeAppJson();
		setLocation(44.409, 8.9355);
		wakeUp();
		int before = shadowOf(app()).getBoundServiceConnections().size();
		AppsBuilderServices services = Robolectric.buildService(AppsBuilderServices.class).create().get();
		// called directly: the main looper, which would connect the bind, stays paused
		services.onStartCommand(new Intent(AppsBuilderApplication.AB_SERVICES).setPackage(app().getPackageName()), 0, 1);
		// Polls for up to 400 × 50 ms = 20 s until a new bound connection is recorded.
		for (int i = 0; i < 400 && shadowOf(app()).getBoundServiceConnections().size() == before; i++) Thread.sleep(50);
		ServiceConnection connection = shadowOf(app()).getBoundServiceConnections().get(before);
		// Destroying before the bind connects must still unbind that recorded connection.
		services.onDestroy();
		assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(connection));
	}

	@Test
	public void wakeUpLeavesARunningScanAloneAndWithoutBluetoothNotifiesOnce() throws Exception {
		storeAppJson();
		// A point that, going by the inArea test, is about 1.2 km from the other location.
		setLocation(44.415, 8.948);
		ABServerService server = wakeUp();
		// What 1 registers the app's package with the server; while it is registered, the services
		// start no beacon service.
		tellServer(server, 1, app().getPackageName());
		runServices();
		assertNull(startedService(AppsBuilderApplication.AB_BEACONS_SERVICES));
		// What 2 unregisters it, so the next run reaches the Bluetooth check.
		tellServer(server, 2, app().getPackageName());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		((AppsBuilderApplication) app()).enableBluetoothNotification(app(), true);
		runServices();
		assertNull(startedService(AppsBuilderApplication.AB_BEACONS_SERVICES));
		assertEquals("You are near a beacon: turn Bluetooth on to receive its messages.", shadowOf(notification()).getContentText());
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		runServices();
		assertNull(notification());
	}

	@Test
	public void inAreaMeasuresFromTheLastKnownLocation() throws Exception {
		// With no last known location, inArea is false.
		assertTrue(!Utilities.inArea(app(), 44.409, 8.9355, 1));
		setLocation(44.409, 8.9355);
		assertTrue(Utilities.inArea(app(), 44.409, 8.9355, 1));
		// The distance comes from the last known fix: about 1.2 km is outside a radius of 1 but
		// inside 2.
		assertTrue(!Utilities.inArea(app(), 44.415, 8.948, 1)); // 1.2 km away
		assertTrue(Utilities.inArea(app(), 44.415, 8.948, 2));
	}

	@Test
	public void serverServiceRegistersUnregistersAndAnswers() throws Exception {
		ABServerService server = Robolectric.buildService(ABServerService.class).create().get();
		// An application never registered gets 0.
		assertEquals(0, askServer(server, "com.other"));
		tellServer(server, 1, "com.other");
		// Registering twice and unregistering once gives 0 afterwards, so repeated registrations
		// do not stack.
		tellServer(server, 1, "com.other");
		assertEquals(1, askServer(server, "com.other"));
		// The answer is per application name.
		assertEquals(0, askServer(server, "com.else"));
		tellServer(server, 2, "com.other");
		assertEquals(0, askServer(server, "com.other"));
	}
}
