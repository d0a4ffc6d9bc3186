/*
 * Tests of the category pages and the navigation around them, run under Robolectric on the main
 * looper's fake clock. Most tests start from the home activity (home() from AppDriver). They tap
 * an item by its visible text, pick up the started activity with next(), and then assert on views,
 * titles, colours or the intents that were started. tap first waits for the page's items JSON,
 * then scrolls the page's adapter view to the item, waits for its text and touches it at its
 * centre. Some tests change the app's in-memory JSON before opening a page, so later opens in the
 * same test see the changed data.
 */
package com.fenrivio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.volley.toolbox.NetworkImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class CategoryPagesTest extends AppDriver {

	/**
	 * The fragment now in the activity's mainContainer, or null if there is none there. The
	 * activity must be an AppsBuilderFragmentActivity, or the cast throws.
	 */
	static Fragment page(Activity activity) {
		return ((AppsBuilderFragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.mainContainer);
	}

	/**
	 * Moves the main looper's fake clock forward by millis and runs every task due in that span,
	 * so delayed posts such as clicks, animations and image callbacks happen without real waiting.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Depth-first search for the first visible TextView whose text is exactly the given one. A
	 * subtree whose root is invisible or gone is skipped as a whole, so a hidden title is never
	 * found. The result is null when nothing matches.
	 */
	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** a finger down and up on the middle of the view */
	static void touch(Activity activity, View view) {
		// The view's position in the window plus half its size gives its centre in window
		// coordinates, which is what the decor view, as the window's root, expects. For example, a
		// view at (0, 200) sized 300 by 100 is touched at (150, 250).
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = activity.getWindow().getDecorView();
		// Both events share down time t, and the up comes 40 ms after the down, well under the
		// platform's long-press timeout.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		// A View posts its click on the up event, so the looper must run before the caller can see
		// the click's effects.
		idle(500);
	}

	/** the user scrolls the page's list to the item named so and taps it */
	static void tap(final Activity activity, final String text) throws Exception {
		final AppsBuilderFragment page = (AppsBuilderFragment) page(activity);
		// The page's items must be loaded before the list can be searched; without this wait,
		// page.items.length() would throw on a page still loading.
		waitFor("the items", new Condition() {
			public boolean holds() {
				return page.items != null;
			}
		});
		// If there is no list or grid, the scroll is skipped and the item must already be on
		// screen. If several items share the name, the last match decides where the list scrolls.
		AdapterView<?> list = list(page);
		for (int i = 0; list != null && i < page.items.length(); i++) {
			if (text.equals(page.items.getJSONObject(i).optString("name"))) list.setSelection(i);
		}
		// find returns null for rows not yet built, and touch would then throw, so the wait for
		// the text comes first.
		waitForText(activity, text);
		touch(activity, find(activity.getWindow().getDecorView(), text));
	}

	static AdapterView<?> list(AppsBuilderFragment page) {
		// A list page uses android.R.id.list and a grid page uses the grid content list. If
		// neither is present, the result is null, which tap tolerates.
		View list = page.view.findViewById(android.R.id.list);
		return (AdapterView<?>) (list != null ? list : page.view.findViewById(R.id.fragment_grid_content_list));
	}

	static Activity open(Activity from, String text) throws Exception {
		tap(from, text);
		// next(from) gives the activity that the tap started from this page.
		return next(from);
	}

	static Activity layouts(String name) throws Exception {
		// Home, then its Layouts category, then the named child of Layouts.
		return open(open(home(), "Layouts"), name);
	}

	static String title(Activity activity) {
		// Reads the custom action bar title view, not the activity's own title.
		return ((TextView) activity.findViewById(R.id.title_action_bar)).getText().toString();
	}

	static View row(Activity activity, String text) {
		// The text must be visible. The loop climbs to the enclosing item cell, whose background,
		// margins and image the tests check.
		View view = find(activity.getWindow().getDecorView(), text);
		while (view.getId() != R.id.layoutitem) view = (View) view.getParent();
		return view;
	}

	static Toolbar toolbar(View view) {
		// Depth-first search that also checks the root itself; the result is null when the tree
		// holds no Toolbar.
		if (view instanceof Toolbar) return (Toolbar) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	static int color(View view) {
		// The background must be a ColorDrawable, or the cast throws.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	static boolean bitmap(Drawable drawable) {
		// Only a BitmapDrawable that actually holds a bitmap counts as loaded; placeholder
		// drawables of other types do not.
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
	}

	static void waitForImage(final ImageView image) throws Exception {
		waitFor("an image", new Condition() {
			public boolean holds() {
				// Each check moves the clock 100 ms so that image load callbacks are delivered.
				// The image may end up as the source or as the background.
				idle(100);
				return bitmap(image.getDrawable()) || bitmap(image.getBackground());
			}
		});
	}

	@Test
	public void listShowsTheChildrenAsTheJsonSays() throws Exception {
		Activity list = layouts("List");
		waitForText(list, "The amber page");
		List<String> texts = texts(list);
		assertTrue(texts.containsAll(Arrays.asList("Red", "The red page", "Green", "The blue page", "Amber")));
		// The Blue item is in the list, but its title view is not visible.
		assertFalse("Blue's title is hidden", texts.contains("Blue"));
		ListView listView = (ListView) list(((AppsBuilderFragment) page(list)));
		// The Red row's network image must load, which shows that the item's image URL is used.
		waitForImage((NetworkImageView) row(list, "Red").findViewById(R.id.image));
		// Amber is disabled: a tap opens nothing
		tap(list, "Amber");
		// Nothing was started, so the tap on the disabled item was ignored.
		assertNull(shadowOf(app()).getNextStartedActivity());
		// the header and footer images of the option
		String server = ((AppsBuilderApplication) app()).getServer();
		// The adapter counts the header image as position 0. The footer image follows the items,
		// at position 5.
		assertEquals(server + "/files/img/banner-1.png", ((NetworkImageView) listView.getAdapter().getView(0, null, listView)).getImageURL());
		assertEquals(server + "/files/img/banner-2.png", ((NetworkImageView) listView.getAdapter().getView(5, null, listView)).getImageURL());
		Activity red = open(list, "Red");
		// An item of the list opens as a web view page titled with the item's name.
		assertTrue(page(red) instanceof AppsBuilderFragmentWebView);
		assertEquals("Red", title(red));
	}

	@Test
	public void gridsHaveTheColumnsCellColoursAndMarginsOfTheirJson() throws Exception {
		Activity layouts = open(home(), "Layouts");
		String[] names = {"Grid 2", "Grid 3", "Grid 4", "Grid 5"};
		Activity[] grids = new Activity[4];
		// The digit in each grid's name is its column count: Grid 2 has 2 columns and Grid 5 has
		// 5, which is i + 2.
		for (int i = 0; i < 4; i++) {
			grids[i] = open(layouts, names[i]);
			waitForText(grids[i], "Green");
			assertEquals(i + 2, ((GridView) list((AppsBuilderFragment) page(grids[i]))).getNumColumns());
		}
		// Grid 2: the colour scheme's odd and even columns
		assertEquals(0xFFFFFFFF, color(row(grids[0], "Red")));
		assertEquals(0xFFE3F2FD, color(row(grids[0], "Green")));
		// A 4 dp top margin, converted to pixels for this screen's density.
		int margin = Utilities.getPixelsFromDips(grids[0], 4);
		assertEquals(margin, ((ViewGroup.MarginLayoutParams) row(grids[0], "Red").getLayoutParams()).topMargin);
		// Grid 3: each item's cell colours
		assertEquals(0xFFE3F2FD, color(row(grids[1], "Red")));
		// The title text colour also comes from the item's own cell colours.
		assertEquals(0xFF0D47A1, ((TextView) find(grids[1].getWindow().getDecorView(), "Red")).getCurrentTextColor());
		Activity blue = open(grids[2], "Blue");
		assertEquals("Blue", title(blue));
	}

	@Test
	public void carouselPagesItsCellsSidewaysWithPageDots() throws Exception {
		Activity carousel = layouts("Carousel");
		waitForText(carousel, "Indigo");
		AppsBuilderFragment page = (AppsBuilderFragment) page(carousel);
		ViewGroup dots = (ViewGroup) page.view.findViewById(R.id.page);
		// Six cells at three per page make two pages, so there are two dots.
		assertEquals("6 cells, 3 a page", 2, dots.getChildCount());
		// The dot of the current page is scaled to 0.8, and the others to 0.5, as checked after
		// the swipe.
		assertEquals(0.8f, dots.getChildAt(0).getScaleX(), 0.01);
		// a swipe to the left shows the next page
		View scroll = page.view.findViewById(R.id.layoutscroll);
		int[] at = new int[2];
		scroll.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		float y = at[1] + scroll.getHeight() / 2f;
		View root = carousel.getWindow().getDecorView();
		// A down event near the right edge and an up event near the left edge, 100 ms apart, with
		// no move events between, is enough to bring the next page in.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + scroll.getWidth() - 20, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + 20, y, 0));
		assertEquals(0.8f, dots.getChildAt(1).getScaleX(), 0.01);
		assertEquals(0.5f, dots.getChildAt(0).getScaleX(), 0.01);
		assertEquals("Red", title(open(carousel, "Red")));
	}

	@Test
	public void panelShowsTheChildrenInOneRowAtTheBottom() throws Exception {
		Activity layouts = open(home(), "Layouts");
		Activity panel = open(layouts, "Panel");
		waitForText(panel, "Amber");
		View red = row(panel, "Red"), green = row(panel, "Green");
		int[] r = new int[2], g = new int[2];
		red.getLocationInWindow(r);
		green.getLocationInWindow(g);
		// The same top edge and a greater left edge for Green mean both cells sit in one row, left
		// to right.
		assertEquals(r[1], g[1]);
		assertTrue(g[0] > r[0]);
		View scroll = ((AppsBuilderFragment) page(panel)).view.findViewById(R.id.layoutscroll);
		// getRules() holds a nonzero entry for each verb that is set, so nonzero here means the
		// scroll is pinned to the bottom of its parent.
		assertTrue(((RelativeLayout.LayoutParams) scroll.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
		assertEquals("Green", title(open(panel, "Green")));
		// a panel whose JSON gives no layout option
		AppsBuilderApplication.getABCategory(layouts, new ArrayList<Integer>(Arrays.asList(0, 6))).remove("layoutoption");
		waitForText(open(layouts, "Panel"), "Amber");
	}

	@Test
	public void tabsShowTheChildrenInAPagerWithTheirTitles() throws Exception {
		Activity tabs = layouts("Tabs");
		final AppsBuilderFragment page = (AppsBuilderFragment) page(tabs);
		// The pager's adapter is set only once the page has built its tabs.
		waitFor("the pager", new Condition() {
			public boolean holds() {
				return page.slidePager.getAdapter() != null;
			}
		});
		ViewPager pager = page.slidePager;
		// There are three tabs, and the third one's title comes from the Blue child.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Blue", pager.getAdapter().getPageTitle(2));
		waitForText(tabs, "Green");
		pager.setCurrentItem(1);
		idle(500);
		assertEquals("Green", title(tabs));
		// the action child before Blue has no tab: the selected tab's own child names the page
		pager.setCurrentItem(2);
		idle(500);
		assertEquals("Blue", title(tabs));
		// A web-type child becomes a web view page inside its tab.
		assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof AppsBuilderFragmentWebView);
		// the pages are the tab page's own: they go with it
		for (Fragment fragment : ((AppsBuilderFragmentActivity) tabs).getSupportFragmentManager().getFragments()) {
			assertTrue(fragment == null || fragment == page);
		}
	}

	@Test
	public void sliderOpensItsFirstChild() throws Exception {
		// Opening Slider at once starts another activity for its first child; next gives that
		// activity.
		Activity first = next(layouts("Slider"));
		assertTrue(page(first) instanceof AppsBuilderFragmentWebView);
		assertEquals("Red", title(first));
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void tabletShowsTheChildrenInItsGrid() throws Exception {
		Activity layouts = open(home(), "Layouts");
		Activity grid = open(layouts, "Grid 3");
		waitForText(grid, "Indigo");
		// On a tablet the grid is built as a TableLayout in the layout container, not as a
		// GridView.
		assertTrue(((ViewGroup) ((AppsBuilderFragment) page(grid)).view.findViewById(R.id.layoutcontainer)).getChildAt(0) instanceof TableLayout);
		assertEquals(0xFFE3F2FD, color(row(grid, "Red")));
		assertEquals(0xFF0D47A1, ((TextView) find(grid.getWindow().getDecorView(), "Red")).getCurrentTextColor());
		waitForImage((NetworkImageView) row(grid, "Red").findViewById(R.id.image));
		assertEquals("Teal", title(open(grid, "Teal")));
	}

	@Test
	public void emptyCategoryShowsTheNoContentMessage() throws Exception {
		Activity empty = open(home(), "Empty");
		waitForText(empty, "No content available");
	}

	@Test
	public void categoryItCannotReadShowsTheNetworkErrorAndItsRetry() throws Exception {
		AppsBuilderFragmentActivity home = home();
		waitForText(home, "Layouts");
		JSONArray categories = AppsBuilderApplication.getJsonApp(home).getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			// Replacing the child array of Empty with a plain string makes the page unable to read
			// its category.
			if (categories.getJSONObject(i).optString("name").equals("Empty")) categories.getJSONObject(i).put("child", "none");
		}
		Activity broken = open(home, "Empty");
		String error = broken.getString(R.string.screen_network_error);
		waitForText(broken, error);
		final View bar = broken.findViewById(R.id.mbContainer);
		// performClick returns true only when a click listener ran, so the retry button is wired.
		assertTrue(find(bar, broken.getString(R.string.screen_retry)).performClick());
		// the load runs again and fails again
		waitFor("the message again", new Condition() {
			public boolean holds() {
				return bar.getVisibility() == View.VISIBLE;
			}
		});
	}

	/** the intent the page started (an action's, a link's) */
	static Intent started(final Activity from) throws Exception {
		// A one-element array carries the intent out of the anonymous condition.
		// getNextStartedActivity removes the intent it returns, so repeated calls see each started
		// intent once.
		final Intent[] intent = new Intent[1];
		waitFor("a started intent", new Condition() {
			public boolean holds() {
				intent[0] = shadowOf(from.getApplication()).getNextStartedActivity();
				return intent[0] != null;
			}
		});
		return intent[0];
	}

	@Test
	public void aTapOpensThePageItsTypeCallsFor() throws Exception {
		AppsBuilderFragmentActivity home = home();
		String[][] pages = {{"Layouts", "AppsBuilderFragmentCategory"}, {"Welcome", "AppsBuilderFragmentWebView"},
				{"News", "AppsBuilderFragmentFeed"}, {"Contact", "AppsBuilderFragmentContact"},
				{"Office", "AppsBuilderSupportMapFragment"}, {"Profile", "UserProfileFragment"}};
		// Each type opens in an AppsBuilderFragmentActivity that names the fragment class in its
		// fragmentClass extra. open(intent) then builds that activity to check the fragment it
		// really shows.
		for (String[] kind : pages) {
			tap(home, kind[0]);
			Intent intent = started(home);
			assertEquals(AppsBuilderFragmentActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("com.fenrivio." + kind[1], intent.getStringExtra("fragmentClass"));
			// (the profile page itself wants a signed-in user)
			if (!kind[0].equals("Profile")) assertEquals("com.fenrivio." + kind[1], page(open(intent)).getClass().getName());
		}
		// The action pages each start an outside intent themselves; started waits for it.
		Intent call = started(open(home, "Call"));
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:+390101234567", call.getDataString());
		Intent sms = started(open(home, "Text"));
		assertEquals("sms:+390101234567", sms.getDataString());
		assertEquals("Hello Fenrivio!", sms.getStringExtra("sms_body"));
		assertEquals("mailto:info@example.org?subject=Hello%20Fenrivio", started(open(home, "Email")).getDataString());
		assertEquals(((AppsBuilderApplication) app()).getServer() + "/files/page.html", started(open(home, "Link")).getDataString());
	}

	@Test
	public void linkOpensTheMarketWhenNothingHandlesItsUri() throws Exception {
		AppsBuilderFragmentActivity home = home();
		// the device has a market app and no browser
		ComponentName market = new ComponentName("com.android.vending", "com.android.vending.Details");
		// Only a market-scheme handler is registered, and checkActivities(true) makes
		// startActivity throw for any intent that no activity resolves. The link's web URI
		// therefore fails, and the page falls back to the market URI and then finishes.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(market);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(market, filter);
		shadowOf(app()).checkActivities(true);
		Activity link = open(home, "Link");
		assertEquals("market://details?id=com.fenrivio", started(link).getDataString());
		assertTrue(link.isFinishing());
	}

	@Test
	public void actionBarShowsThePageNameItsIconAndUp() throws Exception {
		AppsBuilderFragmentActivity home = home();
		waitForText(home, "Layouts");
		assertEquals("Fenrivio", title(home));
		// The home page shows no up arrow, while pages below it do.
		assertEquals(0, home.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		Activity layouts = open(home, "Layouts");
		assertEquals("Layouts", title(layouts));
		assertTrue((layouts.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// the page's image is the up icon, 32dp high
		final Toolbar bar = toolbar(layouts.getWindow().getDecorView());
		waitFor("the page's icon", new Condition() {
			public boolean holds() {
				idle(100);
				return bitmap(bar.getNavigationIcon());
			}
		});
		// The page's image is scaled to 32 dp in pixels, which is the bitmap's height.
		assertEquals(Utilities.getPixelsFromDips(layouts, 32), ((BitmapDrawable) bar.getNavigationIcon()).getBitmap().getHeight());
		// The up item finishes the page, which goes back to the one below.
		shadowOf(layouts).clickMenuItem(android.R.id.home);
		assertTrue(layouts.isFinishing());
	}

	@Test
	public void homeMenuShowsCreditsAndUpdateForDemoApps() throws Exception {
		AppsBuilderFragmentActivity home = home();
		waitForText(home, "Layouts");
		// Without the demo flag, credits are offered and the update item stays hidden.
		Menu menu = shadowOf(home).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_credits).isVisible());
		assertFalse(menu.findItem(R.id.menu_update_app).isVisible());
		shadowOf(home).clickMenuItem(R.id.menu_credits);
		Activity credits = next(home);
		final AppsBuilderFragmentWebView page = (AppsBuilderFragmentWebView) page(credits);
		final String url = ((AppsBuilderApplication) app()).getServer() + home.getString(R.string.utils_module_url_credits);
		// The credits page loads the server address followed by the credits path from the string
		// resources.
		waitFor("the credits page", new Condition() {
			public boolean holds() {
				return url.equals(shadowOf(page.mWebView).getLastLoadedUrl());
			}
		});
		// With the application's static demo flag set, the rebuilt menu shows the update item, and
		// choosing it starts AppsBuilderMain and finishes home.
		setStatic(AppsBuilderApplication.class, "demo", true);
		home.invalidateOptionsMenu();
		idle(100);
		assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.menu_update_app).isVisible());
		shadowOf(home).clickMenuItem(R.id.menu_update_app);
		assertEquals(AppsBuilderMain.class.getName(), started(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void signedInUserGetsProfileAndLogoutInTheMenu() throws Exception {
		AppsBuilderFragmentActivity home = home();
		Activity members = open(home, "Members");
		// OK appears once the login form is shown.
		waitForText(members, "OK");
		((TextView) members.findViewById(R.id.username)).setText("ada");
		((TextView) members.findViewById(R.id.password)).setText("lovelace");
		members.findViewById(R.id.loginButton).performClick();
		// The login completes asynchronously; each check runs the looper 50 ms until the app has a
		// user profile.
		waitFor("the profile", new Condition() {
			public boolean holds() {
				idle(50);
				return ((AppsBuilderApplication) app()).enabledUserProfile(app());
			}
		});
		// The menu is rebuilt so that it reflects the signed-in state.
		members.invalidateOptionsMenu();
		idle(100);
		Menu menu = shadowOf(members).getOptionsMenu();
		assertNotNull(menu.findItem(AppsBuilderApplication.MENU_LOGOUT));
		shadowOf(members).clickMenuItem(AppsBuilderApplication.MENU_PROFILE);
		assertEquals(UserProfileFragment.class.getCanonicalName(), started(members).getStringExtra("fragmentClass"));
		shadowOf(members).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the logout starts AppsBuilderMain and clears the profile.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(AppsBuilderMain.class.getName(), started(members).getComponent().getClassName());
		assertFalse(((AppsBuilderApplication) app()).enabledUserProfile(app()));
	}

	static List<Thread> timers() {
		List<Thread> timers = new ArrayList<Thread>();
		// java.util.Timer names its threads "Timer-" followed by a number. The banner tests
		// compare this list before and after opening a page to find the rotation's timer.
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().startsWith("Timer-")) timers.add(thread);
		return timers;
	}

	@Test
	public void bannersOfThePageShowAndRotate() throws Exception {
		// A snapshot from before the page opens, so that only timers started by the page remain
		// after removeAll.
		List<Thread> timers = timers();
		Activity offers = open(home(), "Offers");
		final View view = page(offers).getView();
		waitFor("the banners", new Condition() {
			public boolean holds() {
				return view.findViewById(R.id.banner_scroll).getVisibility() == View.VISIBLE;
			}
		});
		ViewGroup banners = (ViewGroup) ((ViewGroup) view.findViewById(R.id.banner_scroll)).getChildAt(0);
		// Four banners: the one at index 1 is an image, the one at 2 is HTML text, and the one at
		// 3 is a web banner.
		assertEquals(4, banners.getChildCount());
		waitForImage((ImageView) banners.getChildAt(1).findViewById(R.id.bannerImage));
		WebView text = (WebView) banners.getChildAt(2).findViewById(R.id.bannerWebView);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("-20%"));
		WebView web = (WebView) banners.getChildAt(3).findViewById(R.id.bannerWebView);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/files/page.html"));
		final ViewGroup dots = (ViewGroup) view.findViewById(R.id.banner_indicator);
		assertEquals(4, dots.getChildCount());
		// The dot of the second banner grows to the 0.8 scale once the rotation has moved on.
		waitFor("the next banner", new Condition() {
			public boolean holds() {
				return dots.getChildAt(1).getScaleX() > 0.7f;
			}
		});
		// the page goes: its banners stop rotating
		final List<Thread> rotation = timers();
		rotation.removeAll(timers);
		assertEquals(1, rotation.size());
		((AppsBuilderFragmentActivity) offers).getSupportFragmentManager().beginTransaction().remove(page(offers)).commit();
		waitFor("the rotation to end", () -> !rotation.get(0).isAlive());
	}

	@Test
	public void categoryPageShowsTheBannersOfItsOrientation() throws Exception {
		Activity layouts = open(home(), "Layouts");
		final View view = page(open(layouts, "Grid 5")).getView();
		waitFor("the banners", () -> view.findViewById(R.id.banner_scroll).getVisibility() == View.VISIBLE);
		ViewGroup banners = (ViewGroup) ((ViewGroup) view.findViewById(R.id.banner_scroll)).getChildAt(0);
		// Robolectric runs in portrait by default, so only the portrait banners are built.
		assertEquals("the portrait set", 2, banners.getChildCount());
		waitForImage((ImageView) banners.getChildAt(1).findViewById(R.id.bannerImage));
		final ViewGroup dots = (ViewGroup) view.findViewById(R.id.banner_indicator);
		assertEquals(2, dots.getChildCount());
		waitFor("the next banner", () -> dots.getChildAt(1).getScaleX() > 0.7f);
		// a category page without banners shows none
		View plain = page(layouts).getView();
		assertEquals(View.GONE, plain.findViewById(R.id.banner_scroll).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.banner_static).getVisibility());
	}

	@Test
	public void itemTypesGiveTheirPages() throws Exception {
		// org.json accepts single quotes. A web item that has a child array becomes a category, an
		// item with no known type becomes a web view, and dbobjecttype counts as type.
		Object[][] cases = {{"{'type':'category'}", AppsBuilderFragmentCategory.class}, {"{'dbobjecttype':'category'}", AppsBuilderFragmentCategory.class},
				{"{'type':'web','child':[]}", AppsBuilderFragmentCategory.class}, {"{'type':'feed'}", AppsBuilderFragmentFeed.class},
				{"{'type':'audio'}", AppsBuilderFragmentAudio.class}, {"{'type':'map'}", AppsBuilderSupportMapFragment.class},
				{"{'type':'form'}", AppsBuilderFragmentContact.class}, {"{'type':'action'}", AppsBuilderFragmentActionView.class},
				{"{'type':'app'}", AppsBuilderNoUIFragment.class}, {"{'type':'profile'}", UserProfileFragment.class},
				{"{'type':'web'}", AppsBuilderFragmentWebView.class}, {"{'type':'other'}", AppsBuilderFragmentWebView.class}};
		ArrayList<Integer> tree = new ArrayList<Integer>(Arrays.asList(0, 3));
		for (Object[] c : cases) {
			// The tree passes through unchanged as the treeCategory argument.
			Fragment fragment = Utilities.getFragment(null, new JSONObject((String) c[0]), tree);
			assertEquals((String) c[0], c[1], fragment.getClass());
			assertEquals(tree, fragment.getArguments().getIntegerArrayList("treeCategory"));
			// only categories open in place in the tab layout
			assertEquals(c[1] != AppsBuilderFragmentCategory.class, fragment.getArguments().getBoolean("tabletContent"));
		}
		// feedType defaults to web, the option's feedtype replaces it, and audio items get audio.
		assertEquals("web", Utilities.getFragment(null, new JSONObject("{'type':'feed'}"), tree).getArguments().getString("feedType"));
		assertEquals("video", Utilities.getFragment(null, new JSONObject("{'type':'feed','option':{'feedtype':'video'}}"), tree).getArguments().getString("feedType"));
		assertEquals("audio", Utilities.getFragment(null, new JSONObject("{'type':'audio'}"), tree).getArguments().getString("feedType"));
	}

	@Test
	public void layoutNameGivesTheColumnsAndScrollNeedsRows() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] styles = {"grid1", "grid2", "grid3", "grid4", "grid5", "grid"};
		// The digit at the end of the style gives the column count, and a plain "grid" gives 2.
		int[] columns = {1, 2, 3, 4, 5, 2};
		for (int i = 0; i < styles.length; i++) {
			GridView grid = new GridView(activity);
			new AppsBuilderAdapter(activity, R.layout.row_item, new JSONArray(), new JSONObject(), false, grid, styles[i]);
			// The grid must be measured exactly, here 1000 by 1000 px, for its column count to
			// settle.
			grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
			assertEquals(styles[i], columns[i], grid.getNumColumns());
		}
		// Horizontal scroll is kept only when nrows is above zero; zero rows, a vertical option or
		// a null option all give vertical.
		assertEquals("horizontal", Utilities.getScrollWithSanityCheck(activity, new JSONObject("{'scroll':'horizontal','nrows':2}")));
		assertEquals("vertical", Utilities.getScrollWithSanityCheck(activity, new JSONObject("{'scroll':'horizontal','nrows':0}")));
		assertEquals("vertical", Utilities.getScrollWithSanityCheck(activity, new JSONObject("{'scroll':'vertical','nrows':2}")));
		assertEquals("vertical", Utilities.getScrollWithSanityCheck(activity, null));
	}

	@Test
	public void adaptersBuildWithoutLayoutOptionsOrRows() throws Exception {
		android.support.v7.app.ActionBarActivity activity = Robolectric.buildActivity(android.support.v7.app.ActionBarActivity.class).setup().get();
		// An adapter with no items reports a count of zero.
		assertEquals(0, new AppsBuilderAdapter(activity, R.layout.row_item).getCount());
		GridView grid = new GridView(activity);
		// A null layout option must not stop the adapter from being built.
		new AppsBuilderAdapter(activity, R.layout.row_item, new JSONArray(), null, false, grid, "grid2");
		// a sideways grid whose option gives no row count
		View page = activity.getLayoutInflater().inflate(R.layout.fragment_layout_horizontal, null);
		AppsBuilderAdapter adapter = new AppsBuilderAdapter(activity, R.layout.row_item, new JSONArray("[{'name':'a'},{'name':'b'}]"), new JSONObject(), false, false, false);
		final List<AppsBuilderApplication.ABResult> result = new ArrayList<AppsBuilderApplication.ABResult>();
		// With a null option, the layout still reports SUCCESS through the callback, and the
		// second row is placed in the page.
		adapter.setGridLayout(activity, page, "grid2", null, r -> result.add(r));
		assertEquals(Arrays.asList(AppsBuilderApplication.ABResult.SUCCESS), result);
		assertNotNull(find(page, "b"));
	}

	@Test
	public void cellColourComesFromTheCellElseTheColumnElseTheRow() throws Exception {
		// An alpha of 0.5 gives 127 (0x7F) of 255. A color string that is only "#", or a null
		// string, gives 0.
		assertEquals(0x7FFF0000, Utilities.getFlatColor("#FF0000", 0.5));
		assertEquals(0, Utilities.getFlatColor("#", 1));
		assertEquals(0, Utilities.getFlatColor(null, 1));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		JSONObject option = new JSONObject("{'colorscheme':{'col_odd_bgcolor':'#','col_even_bgcolor':'#333333',"
				+ "'row_odd_bgcolor':'#111111','row_even_bgcolor':'#222222'}}");
		JSONArray items = new JSONArray("[{'name':'a'},{'name':'b'},{'name':'c'},{'name':'d','cell':{'bg_bgcolor':'#00FF00','bg_bgalpha':1}}]");
		GridView grid = new GridView(activity);
		AppsBuilderAdapter adapter = new AppsBuilderAdapter(activity, R.layout.row_item, items, option, false, grid, "grid2");
		// With two columns, the cells run as follows. Cell 0 is in odd column and odd row; the odd
		// column colour "#" cannot be read, so it falls to the odd row colour 111111. Cell 1 is in
		// the even column and takes 333333. Cell 2 is in the odd column again and falls to the
		// even row colour 222222. Cell 3 uses its own colour, 00FF00.
		int[] expected = {0xFF111111, 0xFF333333, 0xFF222222, 0xFF00FF00};
		for (int i = 0; i < 4; i++) {
			assertEquals("cell " + i, expected[i], color(adapter.getView(i, null, grid).findViewById(R.id.layoutitem)));
		}
		// tablet cells: the cell's colours, else the style's
		JSONObject cell = new JSONObject("{'bg_bgcolor':'#123456','bg_bgalpha':1,'title_color':'#654321'}");
		assertEquals(0xFF123456, ((ColorDrawable) Utilities.getTabletCellBackground(activity, false, cell)).getColor());
		assertEquals(0xFF654321, Utilities.getTabletTitleColor(activity, false, cell));
		// With no cell colours, the tablet background and title colours come from the style's
		// defaults.
		assertEquals(0xFF2A6EBB, ((ColorDrawable) Utilities.getTabletCellBackground(activity, false, null)).getColor());
		assertEquals(0xFFFFFFFF, Utilities.getTabletTitleColor(activity, false, new JSONObject()));
	}
}
