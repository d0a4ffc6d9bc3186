package com.fenrivio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class CategoryPagesTest extends AppDriver {

	static Fragment page(Activity activity) {
		return ((AppsBuilderFragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.mainContainer);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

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
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = activity.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	/** the user scrolls the page's list to the item named so and taps it */
	static void tap(final Activity activity, final String text) throws Exception {
		final AppsBuilderFragment page = (AppsBuilderFragment) page(activity);
		waitFor("the items", new Condition() {
			public boolean holds() {
				return page.items != null;
			}
		});
		AdapterView<?> list = list(page);
		for (int i = 0; list != null && i < page.items.length(); i++) {
			if (text.equals(page.items.getJSONObject(i).optString("name"))) list.setSelection(i);
		}
		waitForText(activity, text);
		touch(activity, find(activity.getWindow().getDecorView(), text));
	}

	static AdapterView<?> list(AppsBuilderFragment page) {
		View list = page.view.findViewById(android.R.id.list);
		return (AdapterView<?>) (list != null ? list : page.view.findViewById(R.id.fragment_grid_content_list));
	}

	static Activity open(Activity from, String text) throws Exception {
		tap(from, text);
		return next(from);
	}

	static Activity layouts(String name) throws Exception {
		return open(open(home(), "Layouts"), name);
	}

	static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.title_action_bar)).getText().toString();
	}

	static View row(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		while (view.getId() != R.id.layoutitem) view = (View) view.getParent();
		return view;
	}

	static void dump(View v, String ind) {
		System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " id=" + v.getId() + " vis=" + v.getVisibility() + " bg=" + v.getBackground() + (v instanceof ImageView ? " d=" + ((ImageView) v).getDrawable() : "") + (v instanceof TextView ? " t=" + ((TextView) v).getText() : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	static int color(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	static boolean bitmap(android.graphics.drawable.Drawable drawable) {
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
	}

	static void waitForImage(final ImageView image) throws Exception {
		waitFor("an image", new Condition() {
			public boolean holds() {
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
		assertTrue(texts.containsAll(java.util.Arrays.asList("Red", "The red page", "Green", "The blue page", "Amber")));
		assertFalse("Blue's title is hidden", texts.contains("Blue"));
		ListView listView = (ListView) list(((AppsBuilderFragment) page(list)));
		waitForImage((NetworkImageView) row(list, "Red").findViewById(R.id.image));
		// the header and footer images of the option
		assertEquals(1, listView.getHeaderViewsCount());
		assertEquals(1, listView.getFooterViewsCount());
		// Amber is disabled: a tap opens nothing
		tap(list, "Amber");
		assertNull(shadowOf(app()).getNextStartedActivity());
		Activity red = open(list, "Red");
		assertTrue(page(red) instanceof AppsBuilderFragmentWebView);
		assertEquals("Red", title(red));
	}

	@Test
	public void gridsHaveTheColumnsCellColoursAndMarginsOfTheirJson() throws Exception {
		Activity layouts = open(home(), "Layouts");
		String[] names = {"Grid 2", "Grid 3", "Grid 4", "Grid 5"};
		Activity[] grids = new Activity[4];
		for (int i = 0; i < 4; i++) {
			grids[i] = open(layouts, names[i]);
			waitForText(grids[i], "Green");
			assertEquals(i + 2, ((GridView) list((AppsBuilderFragment) page(grids[i]))).getNumColumns());
		}
		// Grid 2: the colour scheme's odd and even columns
		assertEquals(0xFFFFFFFF, color(row(grids[0], "Red")));
		assertEquals(0xFFE3F2FD, color(row(grids[0], "Green")));
		int margin = Utilities.getPixelsFromDips(grids[0], 4);
		assertEquals(margin, ((ViewGroup.MarginLayoutParams) row(grids[0], "Red").getLayoutParams()).topMargin);
		// Grid 3: each item's cell colours
		assertEquals(0xFFE3F2FD, color(row(grids[1], "Red")));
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
		assertEquals("6 cells, 3 a page", 2, dots.getChildCount());
		assertEquals(0.8f, dots.getChildAt(0).getScaleX(), 0.01);
		// a swipe to the left shows the next page
		View scroll = page.view.findViewById(R.id.layoutscroll);
		int[] at = new int[2];
		scroll.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		float y = at[1] + scroll.getHeight() / 2f;
		View root = carousel.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + scroll.getWidth() - 20, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + 20, y, 0));
		assertEquals(0.8f, dots.getChildAt(1).getScaleX(), 0.01);
		assertEquals(0.5f, dots.getChildAt(0).getScaleX(), 0.01);
		assertEquals("Red", title(open(carousel, "Red")));
	}

	@Test
	public void panelShowsTheChildrenInOneRowAtTheBottom() throws Exception {
		Activity panel = layouts("Panel");
		waitForText(panel, "Amber");
		View red = row(panel, "Red"), green = row(panel, "Green");
		int[] r = new int[2], g = new int[2];
		red.getLocationInWindow(r);
		green.getLocationInWindow(g);
		assertEquals(r[1], g[1]);
		assertTrue(g[0] > r[0]);
		View scroll = ((AppsBuilderFragment) page(panel)).view.findViewById(R.id.layoutscroll);
		assertTrue(((android.widget.RelativeLayout.LayoutParams) scroll.getLayoutParams()).getRules()[android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
		assertEquals("Green", title(open(panel, "Green")));
	}

	@Test
	public void tabsShowTheChildrenInAPagerWithTheirTitles() throws Exception {
		Activity tabs = layouts("Tabs");
		final AppsBuilderFragment page = (AppsBuilderFragment) page(tabs);
		waitFor("the pager", new Condition() {
			public boolean holds() {
				return page.slidePager.getAdapter() != null;
			}
		});
		ViewPager pager = page.slidePager;
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Blue", pager.getAdapter().getPageTitle(2));
		waitForText(tabs, "Green");
		pager.setCurrentItem(1);
		idle(500);
		assertEquals("Green", title(tabs));
		assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof AppsBuilderFragmentWebView);
	}

	@Test
	public void sliderOpensItsFirstChild() throws Exception {
		Activity first = next(layouts("Slider"));
		assertTrue(page(first) instanceof AppsBuilderFragmentWebView);
		assertEquals("Red", title(first));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "sw720dp-land")
	public void tabletShowsTheChildrenInItsGrid() throws Exception {
		Activity layouts = open(home(), "Layouts");
		Activity grid = open(layouts, "Grid 3");
		waitForText(grid, "Indigo");
		assertTrue(((AppsBuilderFragment) page(grid)).view.findViewById(R.id.layoutcontainer) != null);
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
		AppsBuilderApplication.getJsonApp(home).getJSONArray("categories").getJSONObject(19).put("child", "none");
		Activity broken = open(home, "Empty");
		String error = broken.getString(R.string.screen_network_error);
		waitForText(broken, error);
		final View bar = broken.findViewById(R.id.mbContainer);
		touch(broken, find(bar, broken.getString(R.string.screen_retry)));
		// the load runs again and fails again
		waitFor("the message again", new Condition() {
			public boolean holds() {
				return bar.getVisibility() == View.VISIBLE;
			}
		});
	}
}
