/*
 * Robolectric tests of the app's web pages. They open a page by tapping its item in the home
 * screen's list, or in a feed's list for feed items. They find the page's web view, which is the
 * current slider item's view when the page has a ViewPager, and wait until the shadow web view
 * records a URL or an HTML load. The tests then check what was loaded, which headers went with it,
 * and the script interface. They also drive the chrome and web view clients directly: dialogs,
 * file pickers, progress, geolocation and the back key.
 */
package com.fenrivio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;
import org.robolectric.util.ReflectionHelpers;

public class WebPagesTest extends AppDriver {

	/**
	 * Every expected URL and base URL below is built from this, so it has to match the server
	 * address the app under test uses.
	 */
	static final String SERVER = "http://localhost:18088";

	/** taps the item of the page's list that shows the name, scrolled into view */
	static void tap(final Activity activity, final String name) throws Exception {
		// One-element arrays let the anonymous Condition write the found row and list back to this
		// method, because an inner class cannot assign a captured local.
		final int[] at = new int[1];
		final AbsListView[] list = new AbsListView[1];
		waitFor(name + " in a list", new Condition() {
			public boolean holds() {
				list[0] = (AbsListView) activity.findViewById(android.R.id.list);
				// getView with a null convertView inflates a fresh row for each position, so rows
				// off screen are searched too. On success at[0] is left on the matching position,
				// and the code below relies on that.
				for (at[0] = 0; at[0] < list[0].getCount(); at[0]++) {
					if (find(list[0].getAdapter().getView(at[0], null, list[0]), name) != null) return true;
				}
				return false;
			}
		});
		// setSelection scrolls the row into view, and idling the main looper runs the layout so
		// that getChildAt can see the row.
		list[0].setSelection(at[0]);
		shadowOf(Looper.getMainLooper()).idle();
		// Child indexes count from the first visible row. For example, item 12 with row 9 first on
		// screen is child 3.
		View row = list[0].getChildAt(at[0] - list[0].getFirstVisiblePosition());
		list[0].performItemClick(row, at[0], list[0].getItemIdAtPosition(at[0]));
	}

	/**
	 * Depth-first search, in child order, for the first TextView whose whole text equals the given
	 * text; the root itself is checked first. Returns null when nothing matches.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View v = find(((ViewGroup) view).getChildAt(i), text);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** the page a tap on the home screen item opens */
	static Activity page(String name) throws Exception {
		// home() and next() come from AppDriver. The page is whatever next() gives after the tap
		// on the home screen.
		AppsBuilderFragmentActivity home = home();
		tap(home, name);
		return next(home);
	}

	/** the page a tap on the feed item opens, once its items are listed */
	static Activity item(String feed, String title) throws Exception {
		Activity list = page(feed);
		tap(list, title);
		return next(list);
	}

	/** the web view of the page shown: the slider's current item, or the page's own */
	static WebView web(Activity page) throws Exception {
		// shown() decides between the slider's current fragment view and the whole window.
		return (WebView) shown(page).findViewById(R.id.webMain);
	}

	/** the web view of a page opened over the home one with the fragment */
	static WebView web(Fragment fragment) throws Exception {
		// Builds the same kind of intent the app uses for a secondary page. Only the fragment's
		// class name and its arguments are passed on, and the activity creates its own fragment
		// from them.
		Intent intent = new Intent(app(), AppsBuilderFragmentActivity.class).putExtra("isSecondaryActivity", true)
				.putExtra("fragmentClass", fragment.getClass().getCanonicalName()).putExtras(fragment.getArguments());
		return (WebView) open(intent).findViewById(R.id.webMain);
	}

	static View shown(final Activity page) throws Exception {
		// Without a ViewPager the decor view is the page. With one, the page's content lives in
		// the adapter's fragments, so the helper waits until an adapter is set.
		final ViewPager pager = (ViewPager) find(page.getWindow().getDecorView(), ViewPager.class);
		if (pager == null) return page.getWindow().getDecorView();
		waitFor("the slider's items", new Condition() {
			public boolean holds() {
				return pager.getAdapter() != null;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment is asked for at the pager's current position on each call. After
		// setCurrentItem, the next call therefore returns the new item's view.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/**
	 * Like find by text but matches by type, and the root view itself can match; returns null when
	 * nothing matches.
	 */
	static View find(View view, Class<?> type) {
		if (type.isInstance(view)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View v = find(((ViewGroup) view).getChildAt(i), type);
				if (v != null) return v;
			}
		}
		return null;
	}

	static String loadedUrl(final WebView web) throws Exception {
		waitFor("a url in the web view", new Condition() {
			public boolean holds() {
				// Only the most recent load is kept by the shadow, so a later load replaces what
				// an earlier call would have returned.
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		return shadowOf(web).getLastLoadedUrl();
	}

	static LoadDataWithBaseURL loadedData(final WebView web) throws Exception {
		waitFor("html in the web view", new Condition() {
			public boolean holds() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		return shadowOf(web).getLastLoadDataWithBaseURL();
	}

	/** the back key reaching the web view (its key listener: the Robolectric web view does not hand keys on) */
	static boolean back(WebView web) {
		// Reads View's internal ListenerInfo by reflection to reach the key listener the app set.
		// If no listener was set, key is null and the call below throws a NullPointerException.
		Object listeners = ReflectionHelpers.callInstanceMethod(web, "getListenerInfo");
		View.OnKeyListener key = ReflectionHelpers.getField(listeners, "mOnKeyListener");
		// The result is the listener's own: true means it consumed the back key.
		return key.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		// Idling runs what the button's click posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void textPageShowsItsTextWithItsCss() throws Exception {
		LoadDataWithBaseURL data = loadedData(web(page("Welcome")));
		// Text pages are loaded as HTML data rather than by URL, with the server as base URL so
		// that relative links resolve against it.
		assertEquals(SERVER, data.baseUrl);
		assertTrue(data.data, data.data.startsWith("<style type='text/css'>body{font-family:sans-serif;margin:16px;"));
		assertTrue(data.data, data.data.contains("</style><h1>Welcome to Fenrivio</h1>"));
	}

	@Test
	public void sitePagesLoadTheirUrlWithTheAppsHeaders() throws Exception {
		WebView web = web(page("Website"));
		assertEquals(SERVER + "/files/page.html", loadedUrl(web));
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		// The app id and device id travel as extra HTTP headers on every site-page load checked
		// here.
		assertEquals("1234", headers.get("X-AB-App-Id"));
		assertEquals(AppsBuilderApplication.getAppsBuilderId(app()), headers.get("X-AB-Device-Id"));
		// a path of the backend, and a pdf shown by the docs viewer
		String pdf = loadedUrl(web(page("Guide")));
		// Only the viewer prefix and the file's tail are checked, which leaves the path between
		// them open.
		assertTrue(pdf, pdf.startsWith("http://docs.google.com/gview?embedded=true&url=" + SERVER + "/"));
		assertTrue(pdf, pdf.endsWith("/files/guide.pdf"));
	}

	@Test
	public void cachedSitePageShowsTheHtmlTheBackendsProxyFetched() throws Exception {
		LoadDataWithBaseURL data = loadedData(web(page("Offline")));
		assertTrue(data.data, data.data.contains("<h1>About Fenrivio</h1>"));
		assertTrue(data.data, data.data.contains("src=\"" + SERVER + "/files/img/logo.png\""));
		// backend.received lists the requests of one kind, oldest first; the last proxy request
		// must name the page that was cached.
		List<String> asked = backend.received("external");
		assertTrue(asked.toString(), asked.get(asked.size() - 1).contains(SERVER + "/files/page.html"));
	}

	@Test
	public void pageSharesPicksAFileAndShowsItsProgress() throws Exception {
		Activity page = page("Welcome");
		WebView web = web(page);
		loadedData(web);
		// abInterface.abShareEvent(url, title) from the page's script
		((ABJavascriptInterface) shadowOf(web).getJavascriptInterface("abInterface")).abShareEvent("http://example.org/a", "A title");
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		// The started activity is a chooser, and the real ACTION_SEND intent rides in its
		// EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("A title", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://example.org/a", send.getStringExtra(Intent.EXTRA_TEXT));

		AppsBuilderWebChromeClient chrome = (AppsBuilderWebChromeClient) shadowOf(web).getWebChromeClient();
		// The progress value (0 to 100) is copied to the page's progress bar.
		chrome.onProgressChanged(web, 60);
		assertEquals(60, ((ProgressBar) page.findViewById(R.id.progress)).getProgress());

		final List<Object> picked = new ArrayList<Object>();
		chrome.openFileChooser(new ValueCallback<Uri>() {
			public void onReceiveValue(Uri value) {
				picked.add(value);
			}
		}, "image/*", "");
		IntentForResult chosen = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chosen.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri file = Uri.parse("content://media/external/images/1");
		// Delivers the picker's answer to the page's onActivityResult, which has to hand the Uri
		// to the callback given above.
		shadowOf(page).receiveResult(chosen.intent, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(file, picked.get(0));
	}

	@Test
	public void fileInputOpensTheChooserAndGetsThePickedFile() throws Exception {
		Activity page = page("Welcome");
		WebView web = web(page);
		loadedData(web);
		AppsBuilderWebChromeClient chrome = (AppsBuilderWebChromeClient) shadowOf(web).getWebChromeClient();
		final List<Uri[]> picked = new ArrayList<Uri[]>();
		// The newer entry point takes an array callback; the file chooser params are null here.
		ValueCallback<Uri[]> callback = value -> picked.add(value);
		assertTrue(chrome.onShowFileChooser(web, callback, null));
		IntentForResult chosen = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chosen.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri file = Uri.parse("content://media/external/images/1");
		shadowOf(page).receiveResult(chosen.intent, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[] {file}, picked.get(0));
		// a cancelled pick
		assertTrue(chrome.onShowFileChooser(web, callback, null));
		// A cancelled pick with no data must still answer the callback, here with null, so the
		// file input is not left waiting.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(picked.get(1));
	}

	@Test
	public void scriptDialogsAndGeolocationAnswerThePage() throws Exception {
		WebView web = web(page("Welcome"));
		loadedData(web);
		AppsBuilderWebChromeClient chrome = (AppsBuilderWebChromeClient) shadowOf(web).getWebChromeClient();
		final List<Object> answers = new ArrayList<Object>();
		// Records the string for prompts and the boolean for alerts and confirms, so answers fills
		// in the order the dialogs are answered.
		JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				answers.add(result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : result.getResult());
			}
		};
		assertTrue(chrome.onJsAlert(web, SERVER, "Saved", new JsResult(receiver)));
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		// Pressing OK on the alert confirms the JsResult, giving a result of true.
		assertEquals(true, answers.get(0));

		JsResult confirm = new JsResult(receiver);
		assertTrue(chrome.onJsConfirm(web, SERVER, "Delete?", confirm));
		click(AlertDialog.BUTTON_NEGATIVE);
		// The negative button cancels the confirm rather than confirming it with false.
		assertTrue(shadowOf(confirm).wasCancelled());

		assertTrue(chrome.onJsPrompt(web, SERVER, "Your name?", "Ada", new JsPromptResult(receiver)));
		// The prompt dialog's only EditText is prefilled with the default value, and the test
		// types over it.
		EditText name = (EditText) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
		assertEquals("Ada", name.getText().toString());
		name.setText("Grace");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Grace", answers.get(1));

		// The callback receives the origin and the user's choice. The retain flag is not checked
		// here.
		chrome.onGeolocationPermissionsShowPrompt(SERVER, new GeolocationPermissions.Callback() {
			public void invoke(String origin, boolean allow, boolean retain) {
				answers.add(origin + " " + allow);
			}
		});
		assertEquals("Allow access to your location?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(SERVER + " true", answers.get(2));

		// the back key leaves a confirm or a prompt as cancelled; without a screen the prompt is the web view's
		JsResult confirmBack = new JsResult(receiver);
		assertTrue(chrome.onJsConfirm(web, SERVER, "Delete?", confirmBack));
		// Idling lets the dialog's cancel handling run before the result is checked.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(confirmBack).wasCancelled());
		JsPromptResult promptBack = new JsPromptResult(receiver);
		assertTrue(chrome.onJsPrompt(web, SERVER, "Your name?", "Ada", promptBack));
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(promptBack).wasCancelled());
		// promptBack is reused. The only check is that this client, built with null arguments,
		// reports the prompt as not handled.
		assertFalse(new AppsBuilderWebChromeClient(null, null).onJsPrompt(web, SERVER, "Your name?", "Ada", promptBack));
	}

	@Test
	public void onlyTheAppsOwnPagesReachItsScriptInterface() throws Exception {
		// a feed item without an option object loads its link, of another site: no interface there
		WebView item = web(AppsBuilderFragmentWebView.newInstance(null, 0, "web", "{\"items\":{\"link\":\"http://example.org/a.html\"}}"));
		assertEquals("http://example.org/a.html", loadedUrl(item));
		assertNull(shadowOf(item).getJavascriptInterface("abInterface"));
		// a page of the app's server has it until a link leads to another site, and again on a link back
		WebView site = web(page("Website"));
		loadedUrl(site);
		assertNotNull(shadowOf(site).getJavascriptInterface("abInterface"));
		WebViewClient client = shadowOf(site).getWebViewClient();
		// false means the web view loads the URL itself. The client only adds or removes the
		// interface, depending on whether the URL is on the app's server.
		assertFalse(client.shouldOverrideUrlLoading(site, "http://example.org/b.html"));
		assertNull(shadowOf(site).getJavascriptInterface("abInterface"));
		// A fragment on a page of SERVER counts as the app's own site again.
		assertFalse(client.shouldOverrideUrlLoading(site, SERVER + "/files/page.html#hours"));
		assertNotNull(shadowOf(site).getJavascriptInterface("abInterface"));
	}

	@Test
	public void feedItemPagesShowWhatTheirItemHolds() throws Exception {
		Activity news = item("News", "New tea & coffee corner");
		LoadDataWithBaseURL data = loadedData(web(news));
		// the feed's header and css, then the item's content
		assertTrue(data.data, data.data.startsWith("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style type='text/css'>body {"));
		assertTrue(data.data, data.data.contains("</style><h2>New tea &amp; coffee corner</h2>"));
		// an item without content shows its link
		((ViewPager) find(news.getWindow().getDecorView(), ViewPager.class)).setCurrentItem(3);
		assertEquals(SERVER + "/files/page.html#hours", loadedUrl(web(news)));

		// a video item plays the video of its html
		VideoView video = (VideoView) shown(item("Videos", "A tour in blue")).findViewById(R.id.videoView);
		// The video path comes from the item's HTML, not from its link.
		assertEquals(SERVER + "/files/video/blue.mp4", shadowOf(video).getVideoPath());
	}

	@Test
	public void webFeedItemShowsItsLinkAndBackGoesBackInsideThePage() throws Exception {
		WebView web = web(item("Links", "Members evening"));
		assertEquals(SERVER + "/files/page.html#members", loadedUrl(web));
		shadowOf(web).setCanGoBack(true); // the user followed a link
		// With history available, the key listener consumes back and goes back once inside the web
		// view.
		assertTrue(back(web));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// the news pages leave back to the screen
		WebView news = web(item("News", "Members evening"));
		loadedData(news);
		shadowOf(news).setCanGoBack(true);
		// News item pages do not consume back even when the web view could go back, so the key
		// reaches the activity.
		assertFalse(back(news));
		assertEquals(0, shadowOf(news).getGoBackInvocations());
	}

	@Test
	public void siteUrlsAndVideoUrlsAreBuiltByTheirRules() throws Exception {
		String[][] cases = {
			{"http://example.org/a.html", "http://example.org/a.html"},
			{"www.example.org/a.html", "http://www.example.org/a.html"},
			{"http://example.org/doc.pdf", "http://docs.google.com/gview?embedded=true&url=http://example.org/doc.pdf"},
		};
		for (String[] c : cases) {
			// Each fragment is opened the same way web(Fragment) does it, and c[0] is the
			// assertion's message so a failure names its case.
			Fragment fragment = Utilities.prepareWebViewFragmentUrl(app(), c[0]);
			Intent intent = new Intent(app(), AppsBuilderFragmentActivity.class).putExtra("isSecondaryActivity", true)
					.putExtra("fragmentClass", fragment.getClass().getCanonicalName()).putExtras(fragment.getArguments());
			assertEquals(c[0], c[1], loadedUrl((WebView) open(intent).findViewById(R.id.webMain)));
		}
		// the <video> sources of a feed item: mp4 first, then 3gp, then any other
		assertEquals("http://v.example/a.mp4?x=1&y=2", Utilities.getVideoUrl(
				"<div><video><source src=\"http://v.example/a.webm\"/><source src=\"http://v.example/a.3gp\"/><source src=\"http://v.example/a.mp4?x=1&y=2\"/></video></div>"));
		assertEquals("http://v.example/a.3gp", Utilities.getVideoUrl(
				"<video><source src=\"http://v.example/a.webm\"/><source src=\"http://v.example/a.3gp\"/></video>"));
		assertEquals("http://v.example/a.webm", Utilities.getVideoUrl("<video><source src=\"http://v.example/a.webm\"/></video>"));
		// A source outside a video element does not count, and empty input gives null as well.
		assertNull(Utilities.getVideoUrl("<p><source src=\"http://v.example/a.mp4\"/></p>"));
		assertNull(Utilities.getVideoUrl(""));
	}
}
