/*
 * Drives the app's login flows against the stub backend: the code box at start, the username and
 * password box in front of a protected page, logout from the menu, the user profile and its edit,
 * and Facebook sign-in. The finder helpers walk the visible view tree with the topmost view first,
 * and tap turns a text into a click on a view or a list row. Tests that need exact server answers
 * stop the stub and serve from a JDK HttpServer on the same port. check and login call
 * AuthCheckListener and LoginRunnable directly and turn their callback into a string.
 */
package com.fenrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.fenrivio.AppsBuilderApplication.ABResult;
import com.fenrivio.AppsBuilderApplication.DownloadData;
import com.fenrivio.AppsBuilderApplication.OnABAuthListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login, logout, user profile and Facebook sign-in. "mcc998" runs the build of the club app 1235 (app auth). */
public class AuthTest extends AppDriver {

	static AppsBuilderApplication ab() {
		return (AppsBuilderApplication) app();
	}

	/** the view with the id that is on screen (the topmost when several are) */
	static View shown(View view, int id) {
		// An invisible view hides its children as well.
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof ViewGroup) {
			// Children are searched last to first because later children draw over earlier ones,
			// so the topmost match wins; a group itself matches only when none of its visible
			// descendants has the id.
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = shown(((ViewGroup) view).getChildAt(i), id);
				if (found != null) return found;
			}
		}
		return view.getId() == id ? view : null;
	}

	static View shown(Activity activity, int id) {
		return shown(activity.getWindow().getDecorView(), id);
	}

	/**
	 * Throws if the id is not on screen yet, so call waitShown first when the view may appear
	 * late.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) shown(activity, id)).setText(text);
	}

	static void waitShown(final Activity activity, final int id) throws Exception {
		// The id's resource entry name, such as code, labels the wait in the timeout message.
		waitFor(activity.getResources().getResourceEntryName(id), new Condition() {
			public boolean holds() {
				return shown(activity, id) != null;
			}
		});
	}

	/**
	 * Matches the whole text exactly, unlike waitForText's substring match, and searches
	 * topmost-first like shown.
	 */
	static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
		if (view instanceof ViewGroup) {
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Returns the first AdapterView in depth-first order; this walk does not check visibility.
	 */
	static AdapterView<?> list(View view) {
		if (view instanceof AdapterView) return (AdapterView<?>) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AdapterView<?> found = list(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** taps what shows the text: a button, a cell, or a list row (scrolled to) */
	static void tap(Activity activity, String text) {
		// The visible view with the text is looked for first, and the first list in the window is
		// kept as a fallback.
		View view = withText(activity.getWindow().getDecorView(), text);
		AdapterView<?> list = list(activity.getWindow().getDecorView());
		// Only when no view shows the text are the list's rows built from its adapter, position by
		// position, which reaches rows not laid out yet; a null convertView makes a fresh row to
		// match against.
		for (int i = 0; view == null && list != null && i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (withText(row, text) != null) {
				// The click goes through the list with the built row, so its item listener runs as
				// for a tapped row.
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// Otherwise it climbs from the found view through its parents. The first one that sits in
		// an AdapterView is clicked as that row; failing that, the first one with a click listener
		// is clicked, so a label inside a clickable layout reaches the layout.
		for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
			if (view.getParent() instanceof AdapterView) {
				AdapterView<?> parent = (AdapterView<?>) view.getParent();
				int position = parent.getPositionForView(view);
				parent.performItemClick(view, position, parent.getItemIdAtPosition(position));
				return;
			}
			if (view.hasOnClickListeners()) {
				view.performClick();
				return;
			}
		}
		// Reached when no view or list row shows the text, or when neither the view nor any parent
		// can take the click.
		throw new AssertionError("nothing to tap shows " + text);
	}

	/** the club app's start: the login box with the code, the promo popup, then home */
	static Activity signIn(Activity main) throws Exception {
		waitShown(main, R.id.code);
		// FEN-1815 is the code these tests sign in with; the login test shows FEN-0000 being
		// refused.
		type(main, R.id.code, "FEN-1815");
		tap(main, "OK");
		waitShown(main, R.id.promopopupContainer);
		// Pressing the popup's mbButton is what starts the home activity that next() waits for.
		shown(main, R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		return next(main);
	}

	static Activity startMain() {
		return start(AppsBuilderMain.class, new Intent(app(), AppsBuilderMain.class));
	}

	/** the club home, signed in; the user answered the mailing list before */
	static Activity clubHome() throws Exception {
		ab().setMailingListRegistered(true);
		Activity home = signIn(startMain());
		// Profile shows on the club home only once it has loaded after sign-in.
		waitForText(home, "Profile");
		return home;
	}

	/**
	 * Parses the stored profile; an empty stored profile makes the JSONObject constructor throw,
	 * which waitFor counts as not yet.
	 */
	static JSONObject profile() throws Exception {
		return new JSONObject(ab().getUserProfile(app()));
	}

	/**
	 * The page's HTML is read from the WebView's last loadDataWithBaseURL call, polled because the
	 * load can follow the login answer.
	 */
	static String page(Activity activity) throws Exception {
		final WebView web = (WebView) activity.findViewById(R.id.webMain);
		waitFor("the page's html", new Condition() {
			public boolean holds() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void appLoginAsksForTheCodeAndOpensWithTheRightOne() throws Exception {
		ab().setMailingListRegistered(true);
		Activity main = startMain();
		waitShown(main, R.id.code);
		// With the mcc998 build only the code box is shown, no username or password, and Facebook
		// sign-in is offered.
		assertNull(shown(main, R.id.username));
		assertNull(shown(main, R.id.password));
		assertNotNull(withText(main.getWindow().getDecorView(), "Login with Facebook"));
		tap(main, "Register");
		// Register starts an activity whose json extra carries the page options; its url must be
		// the backend's members page.
		String register = shadowOf(app()).getNextStartedActivity().getStringExtra("json");
		assertEquals(backend.url() + "/files/page.html#members", new JSONObject(register).getJSONObject("option").getString("url"));

		type(main, R.id.code, "FEN-0000");
		tap(main, "OK");
		// A wrong code shows the failure message; its OK closes the message before the second try.
		waitForText(main, "Login Failed. Please check your credentials and try again");
		tap(main, "OK");
		type(main, R.id.code, "FEN-1815");
		tap(main, "OK");
		waitShown(main, R.id.promopopupContainer);
		// The profile is already stored while the popup is up.
		assertEquals("Ada", profile().getString("first_name"));
		shown(main, R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		waitForText(next(main), "Welcome");

		// the next start: the backend knows the user, no box
		Activity again = startMain();
		waitShown(again, R.id.promopopupContainer);
		// No code box on the second start, because the backend already knows the user.
		assertNull(shown(again, R.id.code));
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void cancelOnTheStartScreenClosesTheApp() throws Exception {
		Activity main = startMain();
		waitShown(main, R.id.code);
		tap(main, "Cancel");
		// Cancel on the code box finishes AppsBuilderMain instead of going on without a login.
		assertTrue(main.isFinishing());
	}

	@Test
	public void protectedPageAsksForUsernameAndPasswordOnce() throws Exception {
		Activity home = home();
		waitForText(home, "Layouts");
		tap(home, "Members");
		Activity page = next(home);
		waitShown(page, R.id.username);
		// Pages of the default app ask for a username and password, never for the code.
		assertNull(shown(page, R.id.code));
		tap(page, "Cancel");
		// Cancel finishes only the page; home stays open for the next tap.
		assertTrue(page.isFinishing());

		tap(home, "Members");
		page = next(home);
		waitShown(page, R.id.username);
		type(page, R.id.username, "ada");
		type(page, R.id.password, "turing");
		tap(page, "OK");
		// The page box's failure message differs in case from the code box's, so each test waits
		// for its own text.
		waitForText(page, "Login failed. Please check your credentials and try again");
		tap(page, "OK");
		type(page, R.id.password, "lovelace");
		tap(page, "OK");
		assertTrue(page(page).contains("Members area"));
		assertEquals("ada", profile().getString("username"));

		// Third visit: the stored login lets the page load at once with no box.
		tap(home, "Members");
		page = next(home);
		assertTrue(page(page).contains("Members area"));
		assertNull(shown(page, R.id.username));
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void logoutFromTheMenuForgetsTheUserAndStartsAgain() throws Exception {
		Activity home = clubHome();
		// onPrepareOptionsMenu is called by hand on a RoboMenu to check that the logout item is
		// present while signed in.
		Menu menu = new RoboMenu(app());
		home.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(AppsBuilderApplication.MENU_LOGOUT));
		shadowOf(home).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to log out?", shadowOf(confirm).getMessage());
		// Confirming returns to AppsBuilderMain with the profile cleared to the empty string, the
		// auth timeout back at -1 and the code box shown again.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity main = next(home);
		assertTrue(main instanceof AppsBuilderMain);
		assertEquals("", ab().getUserProfile(app()));
		assertEquals(-1, ab().getTimeoutAuthentication(app()));
		waitShown(main, R.id.code);
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void profileShowsTheUserAndSavesItsEdit() throws Exception {
		Activity home = clubHome();
		tap(home, "Profile");
		Activity profile = next(home);
		waitForText(profile, "Ada Lovelace");
		assertTrue(texts(profile).containsAll(java.util.Arrays.asList("ada", "ada@example.org", "London")));
		final ImageView picture = (ImageView) profile.findViewById(R.id.user_profile_picture_imageview);
		// The picture loads in the background and counts as loaded once the ImageView holds a
		// BitmapDrawable.
		waitFor("the picture", new Condition() {
			public boolean holds() {
				return picture.getDrawable() instanceof BitmapDrawable;
			}
		});

		profile.findViewById(R.id.user_profile_edit_imageview).performClick();
		Activity edit = next(profile);
		waitForText(edit, "Lovelace");
		assertEquals("ada@example.org", ((EditText) edit.findViewById(R.id.edit_profile_email)).getText().toString());
		type(edit, R.id.edit_profile_location, "Paris");
		// Registers MediaStand under the media store authority, so the provider calls made while
		// picking a picture get an answer.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		tap(edit, "Change picture");
		// An 8×8 PNG in the cache directory is handed back, through receiveResult, as the result
		// of the activity that Change picture started for a result.
		File png = new File(app().getCacheDir(), "me.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(png)));
		tap(edit, "Save");
		waitForText(edit, "Update successfully");
		// The last body posted to the backend's profile endpoint must carry the new location and a
		// picture field; the stored profile then has Paris and a picture url under /uploads/.
		List<String> received = backend.received("profile");
		String posted = received.get(received.size() - 1);
		assertTrue(posted, posted.contains("Paris") && posted.contains("\"picture\""));
		assertEquals("Paris", profile().getString("location"));
		assertTrue(profile().getString("picture_url").contains("/uploads/"));
	}

	/**
	 * UserProfileFragment inside AppsBuilderFragmentActivity as a secondary screen;
	 * user_profile_edit set to true opens the edit form used for Save.
	 */
	static Intent profilePage(boolean edit) {
		return new Intent(app(), AppsBuilderFragmentActivity.class).putExtra("isSecondaryActivity", true)
				.putExtra("fragmentClass", UserProfileFragment.class.getCanonicalName()).putExtra("user_profile_edit", edit);
	}

	/** edit only for an editable profile of an app with an update url; the backend does not update an unknown user */
	@Test
	public void profileEditRules() throws Exception {
		waitForText(home(), "Layouts");
		// User 102 with editable false: the edit icon is GONE.
		ab().setUserProfile(app(), "{\"user_id\":\"102\",\"username\":\"alan\",\"editable\":false}");
		Activity profile = open(profilePage(false));
		waitForText(profile, "alan");
		assertEquals(View.GONE, profile.findViewById(R.id.user_profile_edit_imageview).getVisibility());
		// User 999 is editable, so the icon shows, but the backend refuses to update that user.
		ab().setUserProfile(app(), "{\"user_id\":\"999\",\"username\":\"eve\",\"editable\":true}");
		assertEquals(View.VISIBLE, open(profilePage(false)).findViewById(R.id.user_profile_edit_imageview).getVisibility());
		Activity edit = open(profilePage(true));
		tap(edit, "Save");
		waitForText(edit, "Update unsuccessfully");
		// The JSON returned by getJsonApp is changed in place, and the next profile screen is
		// expected to see the change.
		AppsBuilderApplication.getJsonApp(app()).getJSONObject("pageoption").getJSONObject("auth").remove("updateprofileurl");
		assertEquals(View.GONE, open(profilePage(false)).findViewById(R.id.user_profile_edit_imageview).getVisibility());
	}

	/** an update answered with no JSON failed: the user is told */
	@Test
	public void profileUpdateAnsweredWithoutJsonFails() throws Exception {
		waitForText(home(), "Layouts");
		ab().setUserProfile(app(), "{\"user_id\":\"999\",\"username\":\"eve\",\"editable\":true}");
		Activity edit = open(profilePage(true));
		// Stopping the stub frees the port; the null makes resetApp start a new stub for the next
		// test.
		backend.stop();
		backend = null;
		// Answers every path with status 200 and the six-byte body <html>, which is not JSON.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18088), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		try {
			tap(edit, "Save");
			waitForText(edit, "Update unsuccessfully");
		} finally {
			// stop(0) frees the port at once, even when the wait fails.
			server.stop(0);
		}
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void facebookSignInPostsTheTokenAndStoresTheProfile() throws Exception {
		ab().setMailingListRegistered(true);
		ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be put back after the offline try.
		NetworkInfo online = network.getActiveNetworkInfo();
		// The pending token and the active session are cleared in finally, so later tests start
		// without them.
		Session.setPendingToken("fb-token-ada");
		try {
			Activity main = startMain();
			waitShown(main, R.id.code);
			// With no active network the tap must stop at the connection message.
			shadowOf(network).setActiveNetworkInfo(null);
			tap(main, "Login with Facebook");
			waitForText(main, "Check your internet connection");
			shadowOf(network).setActiveNetworkInfo(online);
			tap(main, "Login with Facebook");
			waitShown(main, R.id.promopopupContainer);
			// The profile can be stored after the popup shows, so it is polled; until then
			// profile() throws and the condition counts as false.
			waitFor("the profile", new Condition() {
				public boolean holds() throws Exception {
					return profile().getString("username").equals("ada");
				}
			});
			shown(main, R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
			waitForText(next(main), "Welcome");
		} finally {
			Session.setPendingToken(null);
			Session.setActiveSession(null);
		}
	}

	/** the backend's auth check answers: signed in, within the timeout, or the login box */
	@Test
	public void authCheckAnswers() throws Exception {
		long hour = 3600000;
		// No stored timeout and a timeout of -1: an empty answer succeeds.
		assertEquals("SUCCESS", check("", -1));
		// With a one-hour timeout and nothing stored yet, the box is shown.
		assertEquals("box", check("", (int) hour));
		// Once setTimeoutAuthentication has stored it, the same empty answer succeeds within the
		// hour.
		ab().setTimeoutAuthentication(app());
		assertEquals("SUCCESS", check("", (int) hour));
		// Backdating auth_timeout by two hours puts it past the one-hour window, so the box comes
		// back.
		getPrefs().edit().putLong("auth_timeout", System.currentTimeMillis() - 2 * hour).commit();
		assertEquals("box", check("", (int) hour));
		// A logged_in answer with a profile succeeds and stores that profile.
		assertEquals("SUCCESS", check("{\"logged_in\":true,\"user_profile\":{\"username\":\"ada\"}}", -1));
		assertEquals("ada", profile().getString("username"));
		// A bare 1 succeeds as well but leaves the stored profile empty.
		assertEquals("SUCCESS", check("1", -1));
		assertEquals("", ab().getUserProfile(app()));
		// logged_in false, a bare 0 and unparsable JSON all show the box.
		assertEquals("box", check("{\"logged_in\":false}", -1));
		assertEquals("box", check("0", -1));
		assertEquals("box", check("{logged_in", -1));
	}

	/** the backend's login answers */
	@Test
	public void loginAnswers() throws Exception {
		backend.stop();
		backend = null;
		// Each step sets the body the server sends next through this array.
		final String[] answer = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18088), 0);
		server.createContext("/", exchange -> {
			byte[] body = answer[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			answer[0] = "{\"logged_in\":true,\"user_profile\":{\"username\":\"ada\"}}";
			// A logged_in answer stores the profile and a positive timeout.
			assertEquals("SUCCESS", login());
			assertEquals("ada", profile().getString("username"));
			assertTrue(ab().getTimeoutAuthentication(app()) > 0);
			answer[0] = "0";
			// A bare 0 fails and clears the stored profile.
			assertEquals("FAILED", login());
			assertEquals("", ab().getUserProfile(app()));
			// auth_timeout is removed so that the positive timeout checked next can only come from
			// the 1 answer.
			getPrefs().edit().remove("auth_timeout").commit();
			answer[0] = "1";
			assertEquals("SUCCESS", login());
			assertTrue(ab().getTimeoutAuthentication(app()) > 0);
			answer[0] = "{\"logged_in\":false}";
			assertEquals("FAILED", login());
			// A non-JSON body counts as a failure.
			answer[0] = "<html>";
			assertEquals("FAILED", login());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * The app's shared preferences, where auth_timeout is kept.
	 */
	static android.content.SharedPreferences getPrefs() {
		return app().getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/** AuthCheckListener with the answer: the listener's result, or "box" when it shows the login box */
	static String check(String answer, int timeout) throws Exception {
		// A plain activity hosts the login view, so no app screen is involved.
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Starts as box and changes only when the listener reports, so box is returned when the
		// login view gets attached instead.
		final String[] result = {"box"};
		View box = Utilities.inflateLoginView(activity);
		DownloadData data = new DownloadData();
		data._result = answer;
		// The listener receives a DownloadData whose _result is the answer, as if the auth check
		// download had just finished.
		new AuthCheckListener(activity, timeout, ab(), listener(result), box, "code", "", null, null).onAsyncDownloadComplete(data);
		// Done once the listener has answered or the login view has a parent, that is, once it was
		// shown.
		waitFor("the check", () -> !result[0].equals("box") || box.getParent() != null);
		return result[0];
	}

	/** LoginRunnable (the login box's OK) against the server's answer */
	static String login() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		final String[] result = {null};
		// run() is called on the test thread; waitFor then idles the looper until the listener
		// reports.
		new LoginRunnable(Utilities.inflateLoginView(activity), "code", ab(), activity, new HashMap(), listener(result)).run();
		waitFor("the login", () -> result[0] != null);
		return result[0];
	}

	/**
	 * String.valueOf writes the answer's string form, and a null answer as the text null, so
	 * result is not left null once the callback runs.
	 */
	static OnABAuthListener listener(final String[] result) {
		return new OnABAuthListener() {
			public void onAuthListener(ABResult answer) {
				result[0] = String.valueOf(answer);
			}
		};
	}

	/** the device's media store, which scans the camera's file:// output for apps of this target SDK */
	public static class MediaStand extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports that the provider loaded.
			return true;
		}

		/**
		 * The remaining operations do nothing: no rows, no type, no inserted uri, no changed rows.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
