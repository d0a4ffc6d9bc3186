/*
 * Tests the app's beacon support. At start the app's beacons are synced into the DBBeaconsAdapter
 * table, even when Bluetooth is off. BeaconsService ranges regions through IBeaconManager and
 * posts a notification when a stored beacon is reported close enough for its range. Tests inject
 * sightings with report, read and clear notifications with take, and end the service with
 * leaveArea, which moves the device and wakes the service's waiting thread. The @After hook stops
 * a started service and drops the range notifier, so the next test starts without either.
 */
package com.fenrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.Button;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;

public class BeaconsTest extends AppDriver {

	/**
	 * The proximity UUID of every beacon these tests store and report.
	 */
	static final String UUID = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";

	/**
	 * Both are set by startBeaconsService; a service left non-null is stopped after the test.
	 */
	ABServerService server;
	BeaconsService service;

	@After
	public void stopBeaconsService() throws Exception {
		if (service != null) {
			leaveArea();
			service = null;
		}
		IBeaconManager.getInstanceForApplication(app()).setRangeNotifier(null);
	}

	/** id:minor:enabled of each stored beacon */
	static List<String> storedBeacons() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app()).open();
		Cursor c = db.getAllBeacons();
		// Column 0 is read as the id; the assertions depend on the order in which getAllBeacons
		// returns the rows.
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) rows.add(c.getInt(0) + ":" + c.getInt(c.getColumnIndex("minor")) + ":" + c.getInt(c.getColumnIndex("enabled")));
		db.close();
		return rows;
	}

	@Test
	public void startSyncsTheAppsBeacons() throws Exception {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app()).open();
		// Beacon 2 is stored before start with a stale minor, and beacon 9 is enabled but absent
		// from the app.
		db.addBeacon(2, false, UUID, 1, 9, 0, 0, "old", "", "long", 5);
		db.addBeacon(9, true, UUID, 9, 9, 0, 0, "gone", "", "long", 5);
		db.close();
		home();
		// 1 and 3 added (3 disabled in the JSON), 2 updated, 9 no longer in the app: disabled
		assertEquals(Arrays.asList("1:1:1", "2:2:1", "3:3:0", "9:9:0"), storedBeacons());
	}

	@Test
	public void startGoesOnWhenBluetoothIsOff() throws Exception {
		// Bluetooth off: the start must show its alert, still store the beacons and go on once OK
		// is pressed.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Activity main = start(AppsBuilderMain.class, new Intent(app(), AppsBuilderMain.class));
		waitFor("bluetooth message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Bluetooth not enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The beacons are stored even though Bluetooth is off.
		assertEquals(Arrays.asList("1:1:1", "2:2:1", "3:3:0"), storedBeacons());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(next(main) instanceof AppsBuilderFragmentActivity);
	}

	/** the app's beacons stored as the start stores them */
	static void syncBeacons() throws Exception {
		// storeAppJson runs first so that beacons() finds the app's list; the callback passed to
		// it does nothing.
		PushServicesTest.storeAppJson();
		((AppsBuilderApplication) app()).beacons(Robolectric.buildActivity(Activity.class).setup().get(), r -> { });
	}

	/** the device at the central store, ABServerService bound, BeaconsService started */
	void startBeaconsService(int ranged) throws Exception {
		PushServicesTest.setLocation(44.409, 8.9355);
		server = Robolectric.buildService(ABServerService.class).create().get();
		// Binding to ABServerService in the app returns this server's binder, so the service uses
		// the same instance the test queries with askServer.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ABServerService.class), server.onBind(null));
		// startCommand(0, 1) delivers the start with no flags and start id 1.
		ServiceController<BeaconsService> controller = Robolectric.buildService(BeaconsService.class,
				new Intent(AppsBuilderApplication.AB_BEACONS_SERVICES).setPackage(app().getPackageName())).create().startCommand(0, 1);
		service = controller.get();
		// ranged is the number of regions the test expects for the beacons stored: 2 after
		// syncBeacons, 3 with beacon 4 added.
		waitFor("ranging", () -> IBeaconManager.getInstanceForApplication(app()).getRangedRegions().size() == ranged);
	}

	/** the device leaves the area while the service waits for its next minute check; the check runs now */
	void leaveArea() throws Exception {
		// Nothing to do once the service has stopped itself.
		if (shadowOf(service).isStoppedBySelf()) return;
		Thread[] check = new Thread[1];
		// Finds the service's checking thread by its stack: a thread in TIMED_WAITING whose top
		// frame is a sleep method and whose first frame outside java.lang.Thread belongs to
		// BeaconsService or one of its nested classes.
		waitFor("the service's minute wait", () -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				StackTraceElement[] stack = thread.getStackTrace();
				// Frames of java.lang.Thread itself, such as sleep, are skipped to reach the
				// caller.
				int i = 0;
				while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) i++;
				if (thread.getState() == Thread.State.TIMED_WAITING && i > 0 && i < stack.length && stack[0].getMethodName().startsWith("sleep")
						&& stack[i].getClassName().startsWith(BeaconsService.class.getName())) check[0] = thread;
			}
			return check[0] != null;
		});
		// The location moves before the interrupt, so the check the interrupt wakes finds the
		// device outside the area.
		PushServicesTest.setLocation(45.5, 9.2);
		check[0].interrupt();
		waitFor("service stopped", () -> shadowOf(service).isStoppedBySelf());
	}

	/**
	 * Reports one beacon with major 1, the given minor, a tx power of -59 and the given rssi.
	 */
	static void report(int minor, int rssi) {
		IBeaconManager.getInstanceForApplication(app()).report(Arrays.asList(new IBeacon(UUID, 1, minor, -59, rssi)));
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** the one notification posted since the last look, or null */
	static Notification take() {
		List<Notification> all = shadowOf(notifications()).getAllNotifications();
		// More than one notification since the last take fails the test; cancelAll then clears
		// them so the next take sees only new ones.
		assertTrue(all.size() <= 1);
		notifications().cancelAll();
		return all.isEmpty() ? null : all.get(0);
	}

	static String notified() {
		Notification notification = take();
		return notification == null ? null : shadowOf(notification).getContentText().toString();
	}

	@Test
	public void serviceNotifiesANearBeaconOnceAndStopsOutOfTheArea() throws Exception {
		syncBeacons();
		startBeaconsService(2);
		// The server's answer for this package goes from 1 here to 0 once the service has left the
		// area.
		assertEquals(1, PushServicesTest.askServer(server, app().getPackageName()));
		report(1, -59);
		assertEquals("Welcome to the central store!", notified());
		// A second report of the same near beacon posts nothing.
		report(1, -59);
		assertNull(notified());
		leaveArea();
		assertEquals(0, PushServicesTest.askServer(server, app().getPackageName()));
		assertTrue(IBeaconManager.getInstanceForApplication(app()).getRangedRegions().isEmpty());
	}

	@Test
	public void rangingClosesItsCursors() throws Exception {
		syncBeacons();
		startBeaconsService(2);
		// CloseGuard errors already recorded; after three rounds of reports on two beacons the
		// count must not end above this.
		int open = ShadowCloseGuard.getErrors().size();
		for (int i = 0; i < 3; i++) {
			report(1, -59);
			report(2, -59);
		}
		waitFor("cursors closed", () -> ShadowCloseGuard.getErrors().size() <= open);
	}

	@Test
	public void distanceBandsDecideTheNotification() throws Exception {
		// With -59 as the first argument: rssi 0 gives -1, an equal rssi about 1 m, -30 about a
		// millimetre, -69 about 3.1 m and -76 about 6.4 m.
		assertEquals(-1.0, Utilities.calculateDistance(-59, 0), 0);
		assertEquals(1.01, Utilities.calculateDistance(-59, -59), 0.01);
		assertEquals(0.0012, Utilities.calculateDistance(-59, -30), 0.0001);
		assertEquals(3.1, Utilities.calculateDistance(-59, -69), 0.1);
		assertEquals(6.4, Utilities.calculateDistance(-59, -76), 0.1);
		syncBeacons();
		DBBeaconsAdapter db = new DBBeaconsAdapter(app()).open();
		// Beacon 4, with major 1, minor 4 and long range, is added after the sync so that it is
		// ranged as well.
		db.addBeacon(4, true, UUID, 1, 4, 8.9355, 44.409, "Far but long", "", "long", 10);
		db.close();
		startBeaconsService(3);
		report(1, -69); // short: 3 m is too far
		report(2, -76); // medium: 6 m is too far
		assertNull(notified());
		// The same beacon at about 3 m falls inside medium range and is notified.
		report(2, -69);
		assertEquals("Fresh coffee at the north store corner.", notified());
		report(4, -80); // long: any distance
		assertEquals("Far but long", notified());
	}

	@Test
	public void shownBeaconsWaitForTheirTimeout() throws Exception {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app()).open();
		db.addBeacon(1, true, UUID, 1, 1, 0, 0, "a", "", "short", 30);
		db.addBeacon(2, true, UUID, 1, 2, 0, 0, "b", "", "short", 0);
		db.addBeacon(3, false, UUID, 1, 3, 0, 0, "c", "", "short", 5);
		// The lowercase query still finds beacon 1, stored in uppercase; beacon 3 is disabled and
		// left out of the enabled ones.
		assertEquals(1, db.getBeaconAvailable(UUID.toLowerCase(), 1, 1).getCount());
		assertEquals(2, db.getAllBeaconsEnabled().getCount());
		// Rounded down to whole seconds, since date_available is stored to the second.
		long before = System.currentTimeMillis() / 1000 * 1000;
		// Showing beacon 1 with 30 moves its date_available to 30 minutes from now; showing beacon
		// 2 with 0 moves it to a date 100 years ahead.
		db.setBeaconShowed(1, 30);
		db.setBeaconShowed(2, 0);
		assertEquals(0, db.getBeaconAvailable(UUID, 1, 1).getCount());
		assertEquals(0, db.getAllBeaconsEnabled().getCount());
		Cursor c = db.getAllBeacons();
		c.moveToFirst();
		long available = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString(c.getColumnIndex("date_available"))).getTime();
		assertTrue(available >= before + 30 * 60000 && available <= System.currentTimeMillis() + 30 * 60000);
		c.moveToNext();
		// The second row's year is the current year plus 100.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 100, Integer.parseInt(c.getString(c.getColumnIndex("date_available")).substring(0, 4)));
		db.close();
	}

	@Test
	public void notificationTapShowsTheMessageOrTheRedirectPage() throws Exception {
		syncBeacons();
		startBeaconsService(2);
		report(2, -59);
		// The notification's saved content intent is opened as a tap would open it.
		Activity display = open(shadowOf(take().contentIntent).getSavedIntent());
		waitForText(display, "Fresh coffee at the north store corner.");
		((Button) display.findViewById(R.id.mbButton)).performClick();
		// OK on a message-only beacon leads back to AppsBuilderMain.
		Intent back = shadowOf(app()).getNextStartedActivity();
		assertEquals(AppsBuilderMain.class.getName(), back.getComponent().getClassName());

		// Beacon 1's display screen starts a web page as its next activity.
		report(1, -59);
		display = open(shadowOf(take().contentIntent).getSavedIntent());
		Activity page = next(display);
		List<WebView> webViews = new ArrayList<WebView>();
		// The WebView is searched for anew on each poll, since it may be added after the activity
		// starts.
		waitFor("web page", () -> {
			webViews.clear();
			PushServicesTest.find(page.getWindow().getDecorView(), WebView.class, webViews);
			return !webViews.isEmpty() && shadowOf(webViews.get(0)).getLastLoadedUrl() != null;
		});
		assertEquals(backend.url() + "/files/page.html", shadowOf(webViews.get(0)).getLastLoadedUrl());
	}
}
