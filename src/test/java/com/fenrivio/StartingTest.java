/*
 * Tests for starting the app: the demo build's app-ID prompt, leaving during the splash, a push
 * start, a first offline start from the expansion file, and the club app's login, promo popup and
 * mailing list. The helpers come from AuthTest. Tests that stop the backend set it to null in
 * finally blocks.
 */
package com.fenrivio;

import static com.fenrivio.AuthTest.ab;
import static com.fenrivio.AuthTest.shown;
import static com.fenrivio.AuthTest.startMain;
import static com.fenrivio.AuthTest.tap;
import static com.fenrivio.AuthTest.type;
import static com.fenrivio.AuthTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The demo build ("mcc999"), push start, first start from the cache, and the club app's ("mcc998") popups. */
public class StartingTest extends AppDriver {

	/** the club app's login, up to its promo popup */
	static void login(Activity main) throws Exception {
		// Enters the club code and waits for the promo container that follows a successful login.
		waitShown(main, R.id.code);
		type(main, R.id.code, "FEN-1815");
		tap(main, "OK");
		waitShown(main, R.id.promopopupContainer);
	}

	static void closePromo(Activity main) {
		// The popup is closed through its mbButton, which the club tests then follow on.
		shown(main, R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
	}

	static String download(String path) throws Exception {
		// Reads the stub backend's full response body as UTF-8 text.
		return new String(new URL(backend.url() + path).openStream().readAllBytes(), "UTF-8");
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void demoAsksForTheAppIdAndOpensThatApp() throws Exception {
		// Already registered, so no mailing-list prompt stands between the promo and home.
		ab().setMailingListRegistered(true);
		Activity main = startMain();
		waitForText(main, "Application ID:");
		// in the preview app's colours (app 1's header)
		assertEquals(0xff455a64, ((ColorDrawable) main.findViewById(R.id.message).getBackground()).getColor());
		// A file in app 1234's cache folder that Clear cache must remove.
		File cached = new File(app().getCacheDir(), "apps/1234/images/picture");
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		tap(main, "Clear cache");
		waitForText(main, "Cache cleared.");
		assertFalse(cached.exists());
		tap(main, "OK");

		type(main, R.id.editTextUsername, "1235");
		tap(main, "OK");
		// The typed id is kept in the activity's own preferences under test_app_id.
		assertEquals("1235", main.getPreferences(0).getString("test_app_id", null));
		login(main);
		closePromo(main);
		waitForText(next(main), "Welcome");
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void demoAppIdTheBackendDoesNotKnowEndsOnTheErrorAfterAnotherApp() throws Exception {
		Activity main = startMain();
		waitForText(main, "Application ID:");
		type(main, R.id.editTextUsername, "1234");
		tap(main, "OK");
		// A known id (1234) opens the app, which the second start must not fall back to.
		waitForText(next(main), "Layouts");
		main = startMain();
		waitForText(main, "Application ID:");
		type(main, R.id.editTextUsername, "4321");
		tap(main, "OK");
		// An unknown id ends on the error, and no activity is started.
		waitForText(main, "Error Loading the App!!");
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void appIdMustBeAPositiveNumber() throws Exception {
		// Empty, non-numeric, zero and negative ids are all rejected, and no fragment is placed in
		// layoutMain.
		for (String id : new String[] {"", "club", "0", "-5"}) {
			Activity main = startMain();
			waitForText(main, "Application ID:");
			type(main, R.id.editTextUsername, id);
			tap(main, "OK");
			waitForText(main, "Please insert a valid App ID.");
			assertNull(id, ((AppsBuilderMain) main).getSupportFragmentManager().findFragmentById(R.id.layoutMain));
		}
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void demoAsksForTheAppIdWithoutThePreviewStyles() throws Exception {
		// The prompt still appears with the backend stopped, so it does not depend on the preview
		// styles loading.
		backend.stop();
		try {
			waitForText(startMain(), "Application ID:");
		} finally {
			backend = null;
		}
	}

	@Test
	public void leavingDuringTheSplashDelayKeepsTheAppWhole() throws Exception {
		// One start left through home (paused and stopped) and another closed through back
		// (finished and destroyed).
		ActivityController<AppsBuilderMain> left = Robolectric.buildActivity(AppsBuilderMain.class).setup().pause().stop(); // home
		ActivityController<AppsBuilderMain> closed = Robolectric.buildActivity(AppsBuilderMain.class).setup();
		closed.get().finish();
		closed.pause().stop().destroy(); // back
		// Both are in the background while the splash delay passes.
		Thread.sleep(1500);
		waitFor("the splash", () -> left.get().getSupportFragmentManager().findFragmentById(R.id.layoutMain) != null);
		// The activity left through home still gets its splash and, once resumed, opens home.
		waitForText(next(left.start().resume().get()), "Layouts");
	}

	@Test
	public void pushStartReportsTheReadAndShowsTheMessage() throws Exception {
		final int before = backend.received("push_read").size();
		Activity main = start(AppsBuilderMain.class, Utilities.getPushIntent(app(), "77", "Club night tonight!"));
		waitFor("the push read", () -> backend.received("push_read").size() > before);
		// The read report carries the push's id.
		assertEquals("77", new JSONObject(backend.received("push_read").get(before)).getString("pushid"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Club night tonight!", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the dialog is confirmed, the app passes through one more activity before home.
		waitForText(next(next(main)), "Layouts");
	}

	@Test
	public void firstStartOpensOfflineFromTheCacheOnlyOnce() throws Exception {
		// the expansion file the app ships: the app JSON as the backend gives it
		JSONObject json = new JSONObject(download("/app/1234/infos"));
		JSONObject styles = new JSONObject(download("/app/1234/styles"));
		json.put("images", styles.get("images")).put("style", styles.get("style"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir("sdcard");
		int version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
		// Named from the package's versionCode, so the file matches the build under test.
		File obb = new File(app().getObbDir(), "main." + version + ".com.fenrivio.obb");
		obb.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
		zip.putNextEntry(new ZipEntry("app.json"));
		zip.write(json.toString().getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("../outside.json")); // an entry out of its folder is not unpacked
		zip.write("{}".getBytes("UTF-8"));
		zip.close();
		backend.stop();
		try {
			// The backend is stopped, so home can only come from the unpacked expansion file.
			waitForText(home(), "Layouts");
			// The parent of the cache folder, where the ../ entry would land if it were unpacked.
			assertFalse(new File(app().getCacheDir().getParentFile(), "outside.json").exists());
			File cached = new File(app().getCacheDir(), "app.json");
			// Removes the unpacked app.json before a second start.
			assertTrue(cached.delete());
			waitForText(home(), "Layouts");
			// The second start does not unpack it again.
			assertFalse(cached.exists());
		} finally {
			backend = null;
		}
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void promoPopupShowsItsMessageOverTheSplash() throws Exception {
		ab().setMailingListRegistered(true);
		Activity main = startMain();
		login(main);
		WebView content = (WebView) shown(main, R.id.promopopupContainer).findViewById(R.id.content);
		// The popup's WebView holds the promo message.
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("free coffee"));
		closePromo(main);
		waitForText(next(main), "Welcome");
	}

	@Test
	public void noPromoMessageNoPopup() throws Exception {
		Activity main = startMain();
		waitForText(next(main), "Layouts");
		// Without a promo message, no popup container is ever added.
		assertNull(main.findViewById(R.id.promopopupContainer));
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void mailingListTakesAValidEmailOnce() throws Exception {
		final int before = backend.received("mailing_list").size();
		Activity main = startMain();
		login(main);
		// The email prompt appears only after the promo is closed.
		assertNull(shown(main, R.id.email));
		closePromo(main);
		waitShown(main, R.id.email);
		assertTrue(texts(main).contains("Join the club mailing list for news and offers."));
		// Empty text, no @, nothing after @ and no dot in the domain are each refused.
		for (String email : new String[] {"", "ada", "ada@", "ada@example"}) {
			type(main, R.id.email, email);
			tap(main, "OK");
			waitForText(main, "Please insert a valid email.");
			tap(main, "RETRY");
		}
		// None of the refused addresses reached the backend.
		assertEquals(before, backend.received("mailing_list").size());
		type(main, R.id.email, "ada@example.org");
		tap(main, "OK");
		waitForText(main, "Thank you for joining the club list!");
		waitFor("the email", () -> backend.received("mailing_list").size() > before);
		assertEquals("ada@example.org", new JSONObject(backend.received("mailing_list").get(before)).getString("email"));
		// No activity starts until the thank-you is confirmed.
		assertNull(shadowOf(app()).peekNextStartedActivity());
		tap(main, "OK");
		waitForText(next(main), "Welcome");

		// A second start shows the promo but not the email prompt.
		Activity again = startMain();
		waitShown(again, R.id.promopopupContainer);
		closePromo(again);
		waitForText(next(again), "Welcome");
		assertNull(shown(again, R.id.email));
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void mailingListCancelGoesOnAndIsNotAskedAgain() throws Exception {
		int before = backend.received("mailing_list").size();
		Activity main = startMain();
		login(main);
		closePromo(main);
		waitShown(main, R.id.email);
		tap(main, "Cancel");
		waitForText(next(main), "Welcome");
		// Cancelling also marks the list as handled, without sending anything.
		assertTrue(ab().getMailingListRegistered());
		assertEquals(before, backend.received("mailing_list").size());
	}
}
