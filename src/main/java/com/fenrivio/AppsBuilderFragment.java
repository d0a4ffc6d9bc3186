/*
 * Shows one node of a JSON category tree and loads its content. onCreate finds the node's
 * JSONObject from the child-index path in the arguments, and onActivityCreated asks the
 * application for an auth check. When that check reports back, onAuthListener calls
 * prepareContent, which fills items from "categories" or "child" and passes the result to
 * onLoadFragmentCompleteListener. setLayout picks a list, grid, horizontal, audio, slider or
 * tab-slide layout by name, inflates it into the shared view field and builds the adapter. setData
 * later pushes items into that adapter on the main thread. view, adapter, json, items and sLayout
 * are shared by all these callbacks, so setLayout must run before the load callbacks touch view or
 * adapter.
 */
package com.fenrivio;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrivio.AppsBuilderApplication.ABResult;
import com.fenrivio.AppsBuilderApplication.OnABAuthListener;
import com.fenrivio.AppsBuilderApplication.OnJobCompleteListener;
import com.fenrivio.Other.MessageBar;
import com.fenrivio.Other.QuickReturnListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Implements the touch, click, item-click, auth and refresh listener interfaces, so the fragment
 * itself is passed as the listener to its views, to the application's auth check and to the
 * pull-to-refresh attacher.
 */
public class AppsBuilderFragment extends Fragment implements
		OnTouchListener, OnClickListener, OnItemClickListener,
		OnABAuthListener, OnRefreshListener {

	final private String TAG = "AppsBuilderFragment";

	private boolean noAnimation = false;
	/**
	 * Read by setLayout, setContentViewEmpty, prepareContent and the load listener to choose feed
	 * or form handling; this class only reads them.
	 */
	protected boolean isFeeds = false, isForm = false;
	/**
	 * Set by prepareContent when the node's option has type "xml" and urltype "feeds"; the node is
	 * then loaded the same way as a feed.
	 */
	boolean isFeedSeed = false;
	/**
	 * Set by setLayout for "slider" layouts; it also stops onCreate and onCreateView from setting
	 * up the action bar, and makes setData call itemClick(0) instead of filling the adapter.
	 */
	private boolean slider = false;
	/**
	 * Written under lock by setBannerLoad's delayed runnable, which then calls notifyAll so that
	 * any thread waiting on lock wakes up; volatile keeps the flag visible across threads.
	 */
	volatile boolean bannerLoad = false;
	Object lock = new Object();

	/**
	 * Success path: gives the node's "option" object, the adapter and the other load listener to
	 * Utilities to add header and footer rows, then calls setData. A failure result, or any
	 * Throwable, shows the network error message and hands that helper this same listener and
	 * sLayout.
	 */
	final OnJobCompleteListener onLoadFragmentAdapterCompleteListener =
		new OnJobCompleteListener() {
			@Override
			public void callback(final ABResult result) {
				try {
					if (result.equals(ABResult.SUCCESS)) {
						// put in add list all header and footers
						Utilities.prepareHeaderFooterAdapter(
								getActivity(), view,
								json.optJSONObject("option"), adapter,
								onLoadFragmentCompleteListener, sLayout);
						setData();
					} else {
						Utilities.showMessageNetworkError(getActivity(),
								onLoadFragmentAdapterCompleteListener, sLayout);
					}

				} catch (Throwable e) {
					Utilities.showMessageNetworkError(getActivity(),
							onLoadFragmentAdapterCompleteListener, sLayout);
					Log.e(TAG,
							"error onLoadFragmentCompleteListener "
									+ e.getMessage());
				}
			}

		};

	/**
	 * Chooses items from "categories" first, then "child". An empty categories array shows
	 * no-content and stops. An empty child array shows no-content but goes on. A node with neither
	 * key stops only if its dbobjecttype is "category" (any case) and it is not a feed.
	 */
	final OnJobCompleteListener onLoadFragmentCompleteListener =
		new OnJobCompleteListener() {
			@Override
			public void callback(final ABResult result) {
				try {

					if (result.equals(ABResult.SUCCESS)) {

						if (json.has("categories")) {
							items = json.getJSONArray("categories");
							if (items.length() < 1) {
								Utilities.showMessageNoContent(getActivity());
								return;
							}
						} else if (json.has("child")) {
							items = json.getJSONArray("child");
							if (items.length() < 1) {
								Utilities.showMessageNoContent(getActivity());
							}
						} else { // case for category without children
							if (json.has("dbobjecttype")
									&& json.optString("dbobjecttype")
											.equalsIgnoreCase("category")
									&& !isFeeds) {
								Utilities.showMessageNoContent(getActivity());
								return;
							}
						}

						if (isForm) {
							// The form view is built only when the fragment has no view yet, so a
							// view that already exists is not replaced.
							if (getView() == null) view = Utilities.loadSubmitForm(getActivity(), json, true);
						} else if ("tabslide".equalsIgnoreCase(sLayout)) {

							// The pager is built through the main-thread helper because
							// prepareContent may run this callback on a worker thread, which it
							// does for feeds.
							AppsBuilderApplication.prepareRunnableMainThread(getActivity(),
									new Runnable() {
										@Override
										public void run() {
											setTabSlideFragments();
										}
									});

						}

					} else {
						Utilities.showMessageNetworkError(getActivity(),
								onLoadFragmentCompleteListener, sLayout);
					}

				} catch (Throwable e) {
					Utilities.showMessageNetworkError(getActivity(),
							onLoadFragmentCompleteListener, sLayout);
					Log.e(TAG,
							"error onLoadFragmentCompleteListener "
									+ e.getMessage());
				}
			}

		};

	public boolean isSlider() {
		return slider;
	}

	public Fragment getFragment() {
		return this;
	}

	/**
	 * Set to "empty" in onCreate; setLayout compares it with "audio" and "gallery" to pick the
	 * feed layouts.
	 */
	protected String feedType;
	protected TextView progressMessage;
	protected ProgressBar progressBar;
	protected View view;
	protected JSONObject json;
	protected JSONArray items;
	protected ViewPager slidePager;
	protected boolean home;
	protected AppsBuilderAdapter adapter;
	/**
	 * Generated id that setLayout gives to the slider content container, so that container has a
	 * fresh id in the inflated view.
	 */
	protected int dummyFrameId;
	/**
	 * Generated id that setLayout gives to the tab-slide ViewPager; setTabSlideFragments looks the
	 * pager up by this id.
	 */
	private int pagerViewId;
	/**
	 * Path of child indexes from the root category to this node; each child is given a copy with
	 * its own index appended.
	 */
	protected ArrayList<Integer> treeCategory;
	protected String sLayout;
	protected OnJobCompleteListener contentPrepared;
	int mScrollY;
	/**
	 * States of the quick-return footer: it moves with the list, is scrolled fully away, or is
	 * sliding back into view.
	 */
	private final static int STATE_ONSCREEN = 0;
	private final static int STATE_OFFSCREEN = 1;
	private final static int STATE_RETURNING = 2;
	/**
	 * Footer height in pixels, measured by the layout listener in setQuickReturnListView; zero
	 * until the footer has been laid out.
	 */
	int mQuickReturnHeight;
	int mState = STATE_ONSCREEN;
	/**
	 * mMinRawY is the lowest rawY seen while the footer is off screen; rawY is the list's negated
	 * scroll offset.
	 */
	int mMinRawY = 0;
	int rawY = 0;
	TranslateAnimation anim;
	JSONObject layoutOption;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Reads "categories" into items again and gives them to the adapter on a background thread. If
	 * the key is missing, the exception is printed and the adapter gets the items it already had.
	 */
	@Override
	public void onRefreshStarted(final View view) {
		final AsyncTask<Void,Void,View> refreshTask = new AsyncTask<Void, Void, View>() {

			@Override
			protected View doInBackground(Void... params) {
				try {
					items = json.getJSONArray("categories");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				adapter.setItems(items);
				return null;
			}
		};
		refreshTask.execute();
	}

	/**
	 * Needs setLayout to have run with "tabslide" first, so that view holds the pager with id
	 * pagerViewId, and items to be filled by the load callback.
	 */
	final void setTabSlideFragments() {
		if (getActivity() == null)
			return;

		final ArrayList<String> pageTitle = new ArrayList<String>();
		final ArrayList<Fragment> listFragment = new ArrayList<Fragment>();
		final ArrayList<JSONObject> pageJson = new ArrayList<JSONObject>();

		// prepare the fragments and bundle objects
		for (int i = 0; i < items.length(); i++) {
			// Each child gets its own clone of the path, so adding its index leaves treeCategory
			// and its siblings unchanged; for example, path [2] gives child 0 the path [2, 0].
			ArrayList<Integer> treeCategoryNew = (ArrayList) treeCategory
					.clone();
			treeCategoryNew.add(Integer.valueOf(i));
			try {
				JSONObject childJson = items.getJSONObject(i);
				Fragment fragment = Utilities.getFragment(getActivity(),
						childJson, treeCategoryNew);
				// These flags go into the child's arguments before the class check below, so a
				// skipped child has them set as well.
				fragment.getArguments().putBoolean("home", home);
				fragment.getArguments().putBoolean("fragmentTabSlider", true);
				if (i==0) fragment.getArguments().putBoolean("fragmentTabSliderFirstItem", true);
				// Children that resolve to the action-view fragment class get no page and no
				// title.
				if (fragment.getClass().getCanonicalName()
						.equalsIgnoreCase(
								AppsBuilderFragmentActionView.class.getName())) {
					continue;
				}
				// The title comes from "nome" when that key is present, otherwise from "name".
				pageTitle.add(childJson.has("nome") ? childJson
						.optString("nome") : childJson.optString("name"));
				listFragment.add(fragment);
				pageJson.add(childJson);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Uses the child fragment manager because the pages are nested inside this fragment.
		TabSlidePagerAdapter pagerAdapter = new TabSlidePagerAdapter(
				getChildFragmentManager(), listFragment,
				pageTitle);
		slidePager = (ViewPager) view.findViewById(pagerViewId);
		slidePager.setAdapter(pagerAdapter);
		// One page is kept alive on each side of the current one.
		slidePager.setOffscreenPageLimit(1);
		// pageJson is filled in step with listFragment, so a page position indexes the matching
		// child JSON used to set the action bar title.
		slidePager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (getActivity() != null
						&& ((ActionBarActivity) getActivity()).getSupportActionBar() != null) {
					try {
						JSONObject childJson = pageJson.get(position);
						Utilities.setTitleActionBar(getActivity(), childJson,
								getArguments().getBoolean("fragmentTabSlider",
										false));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});

		Utilities.setBackgroundsTabSlide(getActivity(), view, json);

	}

	/**
	 * Serves a fixed list of page fragments, with a title list that must match it index by index.
	 */
	class TabSlidePagerAdapter extends FragmentPagerAdapter {
		private ArrayList<String> pageTitle = new ArrayList<String>();
		private ArrayList<Fragment> listFragment = new ArrayList<Fragment>();

		public TabSlidePagerAdapter(FragmentManager fm,
									 ArrayList<Fragment> listFragment, ArrayList<String> pageTitle) {
			super(fm);
			// Keeps the caller's lists themselves, not copies of them.
			this.listFragment = listFragment;
			this.pageTitle = pageTitle;
		}

		@Override
		public Fragment getItem(int position) {
			return listFragment.get(position);
		}

		@Override
		public int getCount() {
			return listFragment.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitle.get(position);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The application reports the result of the auth check to onAuthListener, which starts
		// loading content; passing false is the same call the retry button makes.
		app.checkAuthApp(getActivity(), getView(), json, this, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// app is static, so every onCreate overwrites the one shared reference.
		app = (AppsBuilderApplication) getActivity().getApplication();
		home = getArguments().getBoolean("home", false);
		treeCategory = new ArrayList<Integer>();
		if (getArguments().getIntegerArrayList("treeCategory") != null) {
			treeCategory.addAll(getArguments().getIntegerArrayList(
					"treeCategory"));
		}
		// An empty path means the root category; json stays the node object for the fragment's
		// lifetime.
		json = AppsBuilderApplication.getABCategory(getActivity(), treeCategory);
		if (!getArguments().getBoolean("fragmentTabSlider", false) && !slider) {
			Utilities.setLayoutActionBar((ActionBarActivity) getActivity(), home, json);
		}

		feedType = "empty";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		try {
			// Clears the menu so each fragment builds it again from scratch.
			menu.clear();

			AppsBuilderApplication app = (AppsBuilderApplication) getActivity()
					.getApplication();

			// Tab-style apps refresh the action bar here, but only for a visible fragment that is
			// not itself a tab-slide page.
			if (isMenuVisible()
					&& !getArguments().getBoolean("fragmentTabSlider", false)
					&& (app.isAppLayoutTab() || app.isAppLayoutTabSlide())) {
				Utilities.setLayoutActionBar((ActionBarActivity)getActivity(), home, json);
				Utilities.setIconTitleActionBar(getActivity(), home,json);
			}

			// Inflates the main menu only when the credits item is not there yet, so it is never
			// added twice.
			if ((app.isAppLayoutFixedMenu() || home)
					&& !Utilities.isPopupActivity(getActivity())
					&& menu.findItem(R.id.menu_credits) == null) {
				inflater.inflate(R.menu.main, menu);
				Utilities.setIconMenu(getActivity(), "credits",
						menu.findItem(R.id.menu_credits));
				// The update item is shown only for a demo app; otherwise it is hidden and
				// disabled.
				if (AppsBuilderApplication.isDemoApp()) {
					Utilities.setIconMenu(getActivity(), "update",
							menu.findItem(R.id.menu_update_app));
				} else {
					menu.findItem(R.id.menu_update_app).setVisible(false)
							.setEnabled(false);
				}
			}

		} catch(Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Returns the view field, which setLayout has filled, and gives the background helper the load
	 * listener and this fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Utilities.prepareBackgroundLayout(view, getActivity(), json, home,
				onLoadFragmentCompleteListener, false, this);
		if (!getArguments().getBoolean("fragmentTabSlider", false) && !slider) {

			if (!app.isAppLayoutFixedMenu()) {
				ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();

				actionBarActivity
						.getSupportActionBar()
						.setHomeAsUpIndicator(R.drawable.ic_actionbar_home_bg);
			}
			
			Utilities.setIconTitleActionBar(getActivity(), home,json);
		}
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
		return view;
	}

	protected void updateActionBarTitle() {
		Utilities.setTitleActionBar(getActivity(), json, home);
	}

	/**
	 * Adds a header placeholder as tall as the footer, so the footer does not hide the first rows,
	 * and for feeds moves the footer in step with scrolling.
	 */
	private void setQuickReturnListView(final View view) {
		final QuickReturnListView listView = (QuickReturnListView) view
				.findViewById(android.R.id.list);
		final View quickReturnView = view.findViewById(R.id.footer);
		LinearLayout phView = new LinearLayout(getActivity());
		final View placeholder = new View(getActivity());

		if (phView.getChildCount() <= 0)
			phView.addView(placeholder);

		listView.addHeaderView(phView);

		// Keeps measuring on each layout pass. It removes itself once the scroll position can be
		// computed and either the bottom_ids view is absent or the footer height is known.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if ((listView.scrollYIsComputed() && (view
								.findViewById(R.id.bottom_ids) == null || mQuickReturnHeight > 0)))
							listView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						else {
							mQuickReturnHeight = quickReturnView.getHeight();
							if (mQuickReturnHeight > 0)
								placeholder.setLayoutParams(new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										mQuickReturnHeight));
							// computeScrollY is called only once an adapter is set, since the
							// scroll offset depends on the rows.
							if (listView.getAdapter() != null)
								listView.computeScrollY();
						}

					}
				});

		if (isFeeds) {

			listView.setOnScrollListener(new OnScrollListener() {
				@SuppressLint("NewApi")
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					mScrollY = 0;
					int translationY = 0;
					if (listView.scrollYIsComputed()) {
						mScrollY = listView.getComputedScrollY();
					}

					// Example with a footer height of 100. On screen, rawY -50 gives a translation
					// of -50. rawY -150 goes below -100, so the state becomes off screen with
					// mMinRawY -150. Scrolling on to -300 lowers mMinRawY; coming back to -280
					// switches to returning. At rawY -250 the translation is (-250+300)-100 = -50.
					// At -190 it would be +10, so it is clamped to 0 and mMinRawY becomes -290.
					rawY = -mScrollY;
					switch (mState) {
					case STATE_OFFSCREEN:
						if (rawY <= mMinRawY) {
							mMinRawY = rawY;
						} else {
							mState = STATE_RETURNING;
						}
						translationY = rawY;
						break;

					case STATE_ONSCREEN:
						if (rawY < -mQuickReturnHeight) {
							mState = STATE_OFFSCREEN;
							mMinRawY = rawY;
						}
						translationY = rawY;
						break;

					case STATE_RETURNING:
						translationY = (rawY - mMinRawY) - mQuickReturnHeight;
						if (translationY > 0) {
							translationY = 0;
							mMinRawY = rawY - mQuickReturnHeight;
						}

						if (rawY > 0) {
							mState = STATE_ONSCREEN;
							translationY = rawY;
						}

						if (translationY < -mQuickReturnHeight) {
							mState = STATE_OFFSCREEN;
							mMinRawY = rawY;
						}
						break;
					}

					// Up to Honeycomb, a zero-length TranslateAnimation with fillAfter holds the
					// offset; later API levels set the translation directly.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
						anim = new TranslateAnimation(0, 0, translationY,
								translationY);
						anim.setFillAfter(true);
						anim.setDuration(0);
						quickReturnView.startAnimation(anim);
					} else
						quickReturnView.setTranslationY(translationY);

				}

				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView arg0, View view, int position, long id) {}


	public JSONObject getFeedJson() {
		return this.json;
	}

	public boolean isFragmentFeeds() {
		return isFeeds;
	}

	/**
	 * The clicked view's tag must be an Integer; a null tag throws NullPointerException when it is
	 * unboxed.
	 */
	@Override
	public void onClick(View view) {
		itemClick((Integer) view.getTag());
	}

	/**
	 * Hook for subclasses that does nothing here; setData calls it with 0 for slider layouts.
	 */
	protected void itemClick(int tag) {}

	/**
	 * Branch order matters: tablets are checked first, then the names "tabslide", "slider" and
	 * "audio". Next comes a gallery feedType, then the "lowpanel" and "grid" prefixes. Any other
	 * name gets a single list.
	 */
	protected void setLayout(LayoutInflater layoutInflater, ViewGroup container,
							 String layoutName, JSONObject layoutOption) {
		final int grid_layout = R.layout.row_item_grid;
		final int text_layout = R.layout.row_item;

		this.sLayout = layoutName;
		this.layoutOption = layoutOption;
		// The hosting activity must be an AppsBuilderFragmentActivity, or this cast throws.
		PullToRefreshAttacher pullToRefreshAttacher = ((AppsBuilderFragmentActivity) getActivity())
				.getPullToRefreshAttacher(json);

		if (Utilities.isTablet(getActivity())) {

			// Feeds tablets layouts
			if (isFeeds) {

				if (layoutName.equalsIgnoreCase("slider")) {
					view = layoutInflater.inflate(
							R.layout.fragment_layout_single_pager, container,
							false);
					ViewGroup groupSlider = (ViewGroup) view;
					View sliderContainer = groupSlider
							.findViewById(R.id.fragment_layout_single_pager_content);
					dummyFrameId = Utilities.generateViewId();
					sliderContainer.setId(dummyFrameId);
					slider = true;

				} else if (feedType.equalsIgnoreCase("audio")) {
					view = layoutInflater.inflate(
							R.layout.fragment_layout_audio, container, false);
					adapter = new AppsBuilderAdapter(getActivity(),
							R.layout.row_item_feed, null, layoutOption, isFeeds, true,
							home);
					pullToRefreshAttacher.addRefreshableView(
							view.findViewById(android.R.id.list), this);
					ListView lv = (ListView) view
							.findViewById(android.R.id.list);
					lv.setSelector(Utilities
							.getDrawableSelector(getActivity(), json));
					setContentViewEmpty();
				} else if (feedType.equalsIgnoreCase("gallery")) {
					view = layoutInflater.inflate(R.layout.fragment_layout_grid,
							container, false);
					adapter = new AppsBuilderAdapter(getActivity(),
							grid_layout, null, layoutOption, isFeeds, false,
							home);
					GridView gv = (GridView) view
							.findViewById(R.id.fragment_grid_content_list);
					setContentViewEmpty();

					gv.setSelector(Utilities.getDrawableSelector(
							getActivity(), json));

					int orientation = Utilities
							.getScreenOrientation(getActivity());

					LayoutParams params2 = gv.getLayoutParams();
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// Tablet gallery grids are 1000 pixels wide with 4 columns in landscape
						// and 600 pixels wide with 3 columns otherwise.
						params2.width = 1000;
						gv.setNumColumns(4);
					} else {
						params2.width = 600;
						gv.setNumColumns(3);
					}

				} else {
					view = layoutInflater.inflate(
							R.layout.fragment_layout_horizontal, container,
							false);
					// A row layout of -1 is passed for the tablet horizontal feed layout.
					adapter = new AppsBuilderAdapter(getActivity(), -1, null,
							layoutOption, false, false, home);
				}

			} else { // Non feeds tablets layouts

				view = layoutInflater.inflate(R.layout.fragment_layout_horizontal, container, false);
				adapter = new AppsBuilderAdapter(getActivity(), R.layout.simple_tablet_item_text_large, null, layoutOption, false, false, home);
			}

			if (isFeeds) {
				PullToRefreshLayout toRefresh = (PullToRefreshLayout) view.findViewById(R.id.layout_pull2refresh);
				if (toRefresh != null)
					toRefresh.setPullToRefreshAttacher(pullToRefreshAttacher, R.id.layout_fragment_togglable, this);

			}

			setContentViewEmpty();
		} else if (layoutName.equalsIgnoreCase("tabslide")) {
			view = layoutInflater.inflate(R.layout.fragment_layout_tab_slide,
					container, false);
			ViewGroup viewGroupSlide = (ViewGroup) view
					.findViewById(R.id.fragment_layout_tab_slide_content);
			// The pager must be the first child of the tab-slide content group.
			View pager = viewGroupSlide.getChildAt(0);
			pagerViewId = Utilities.generateViewId();
			pager.setId(pagerViewId);

		} else if (layoutName.equalsIgnoreCase("slider")) {
			view = layoutInflater.inflate(
					R.layout.fragment_layout_single_pager, container, false);
			setContentViewEmpty();
			ViewGroup groupSlider = (ViewGroup) view;
			View sliderContainer = groupSlider
					.findViewById(R.id.fragment_layout_single_pager_content);
			dummyFrameId = Utilities.generateViewId();
			sliderContainer.setId(dummyFrameId);
			slider = true;

		} else if (layoutName.equalsIgnoreCase("audio")) {
			view = layoutInflater.inflate(R.layout.fragment_layout_audio,
					container, false);
			adapter = new AppsBuilderAdapter(getActivity(), text_layout, null,
					layoutOption, isFeeds, true, home);
			pullToRefreshAttacher.addRefreshableView(
					view.findViewById(android.R.id.list), this);
			ListView lv = (ListView) view.findViewById(android.R.id.list);
			lv.setSelector(Utilities.getDrawableSelector(getActivity(), json));
			setContentViewEmpty();

		} else if (feedType.equalsIgnoreCase("gallery")) {

			if (layoutName.startsWith("grid")) {
				view = layoutInflater.inflate(R.layout.fragment_layout_grid,
						container, false);
				adapter = new AppsBuilderAdapter(getActivity(), grid_layout,
						null, layoutOption, isFeeds, false, home);
				pullToRefreshAttacher.addRefreshableView(
						view.findViewById(R.id.fragment_grid_content_list),
						this);
				GridView gv = (GridView) view
						.findViewById(R.id.fragment_grid_content_list);
				gv.setSelector(Utilities.getDrawableSelector(getActivity(),json));

			} else {
				view = layoutInflater
						.inflate(isFeeds ? R.layout.fragment_feed_single
								: R.layout.fragment_layout_single, container,
								false);
				adapter = new AppsBuilderAdapter(getActivity(), text_layout,
						null, layoutOption, isFeeds, true, home);

				if (isFeeds) {
					pullToRefreshAttacher.addRefreshableView(
							view.findViewById(android.R.id.list),this);
				}
				ListView lv = isFeeds ? (QuickReturnListView) view.findViewById(android.R.id.list) : (ListView) view.findViewById(android.R.id.list);
				lv.setSelector(Utilities.getDrawableSelector(getActivity(), json));

			}

			setContentViewEmpty();
		} else if (layoutName.startsWith("lowpanel")) {
			view = layoutInflater.inflate(R.layout.fragment_layout_horizontal,
					container, false);
			try {
				// Whatever option the node gives, the low panel is forced to one horizontal row,
				// 120 high, at the bottom left; put returns the same object.
				if (layoutOption == null) layoutOption = new JSONObject(); // the page gives no layout option
				layoutOption = layoutOption.put("width", 100);
				layoutOption = layoutOption.put("halign", "left");
				layoutOption = layoutOption.put("nrows", 1);
				layoutOption = layoutOption.put("valign", "bottom");
				layoutOption = layoutOption.put("scroll", "horizontal");
				layoutOption = layoutOption.put("row_height", 120);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter = new AppsBuilderAdapter(getActivity(), text_layout, null,
					layoutOption, isFeeds, false, home);
			setContentViewEmpty();

		} else if (layoutName.startsWith("grid")) {

			// The scroll direction comes from the option after a sanity check, and picks a
			// horizontal strip or a vertical grid.
			String scrollDirection = Utilities.getScrollWithSanityCheck(getActivity(), this.layoutOption);
			if (scrollDirection.equalsIgnoreCase("horizontal")) {
				this.view = layoutInflater.inflate(R.layout.fragment_layout_horizontal, container,false);
				this.adapter = new AppsBuilderAdapter(getActivity(), isFeeds? R.layout.row_item_feed : text_layout, null, layoutOption, isFeeds, false, home);

				if (isFeeds) {
					((PullToRefreshLayout) this.view.findViewById(R.id.layout_pull2refresh)).setPullToRefreshAttacher(
							pullToRefreshAttacher, R.id.layout_fragment_togglable, this);
				}
				setContentViewEmpty();

			} else {
				view = layoutInflater.inflate(R.layout.fragment_layout_grid_vertical,container, false);
				GridView gv = (GridView) view.findViewById(R.id.fragment_grid_content_list);
				// The vertical grid uses the adapter constructor that takes the GridView and the
				// layout name.
				adapter = new AppsBuilderAdapter(getActivity(), isFeeds? R.layout.row_item_feed : text_layout,null,
						layoutOption, isFeeds, gv, layoutName);
				if (isFeeds) {
					pullToRefreshAttacher.addRefreshableView(view.findViewById(R.id.fragment_grid_content_list), this);
				}
				gv.setSelector(Utilities.getDrawableSelector(getActivity(), json));
				setContentViewEmpty();
			}

		} else {

			view = layoutInflater.inflate(isFeeds ? R.layout.fragment_feed_single : R.layout.fragment_layout_single,container,false);
			adapter = new AppsBuilderAdapter(getActivity(), isFeeds? R.layout.row_item_feed : text_layout,null, layoutOption, isFeeds, true, home);

			if (isFeeds) {
				pullToRefreshAttacher.addRefreshableView(view.findViewById(android.R.id.list), this);
			}
			ListView lv = isFeeds? (QuickReturnListView) view.findViewById(android.R.id.list) : (ListView) view.findViewById(android.R.id.list);
			lv.setSelector(Utilities.getDrawableSelector(getActivity(), json));
			setContentViewEmpty();
		}

		// Initialize the quick return view only for a QuickReturnListView
		if (view.findViewById(android.R.id.list) != null
				&& view.findViewById(android.R.id.list) instanceof QuickReturnListView) {
			setQuickReturnListView(view);
		}

		// Slider layouts start the 300 ms banner timer.
		if (slider) setBannerLoad();
	}

	/**
	 * The Handler is bound to the calling thread's Looper, so this must be called on a thread that
	 * has one, such as the main thread.
	 */
	public void setBannerLoad(){

		Runnable loadBannerOnTimeout = new Runnable() {

			@Override
			public void run() {
				synchronized (lock) {
					bannerLoad = true;
					lock.notifyAll();
				}
			}
		};

		new Handler().postDelayed(loadBannerOnTimeout, 300);
	}

	/**
	 * Inflates the recover stub if it is present, then lets Utilities set up the loading layout
	 * before the progress bar and message views are read.
	 */
	protected void setContentViewEmpty() {
		ViewStub stub = null;
		if (isFeeds || isForm) {
			stub = (ViewStub) view.findViewById(R.id.stub_nofeeds_recover);

		} else {
			stub = (ViewStub) view.findViewById(R.id.stub_nofeeds_recover);
		}
		if (stub != null) {
			stub.inflate();
		}

		Utilities.setLayoutLoading(getActivity(), view,
				R.id.fragment_pullToRefresh_container, android.R.id.progress,
				json);
		progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
		progressMessage = (TextView) view.findViewById(R.id.message);
	}


	protected void setData() {
		//set response to GridView or ListView

		if (slider) {
			// Slider layouts open their first item instead of filling an adapter.
			itemClick(0);
		} else {
			if (adapter != null)adapter.setItems(items);
			// The adapter notify and the fade-in run on the main thread; the fade is skipped once
			// the fragment is detached.
			AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();

					if (getActivity() != null) {
						Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
						view.startAnimation(animFadeIn);
					}
				}
			});
		}
	}

	static AppsBuilderApplication app;

	/**
	 * A null result finishes the activity. SUCCESS loads the content, then runs the load listener
	 * and, if set, contentPrepared. FAILED shows a message bar whose OK button runs the auth check
	 * again. Any other result does nothing.
	 */
	@Override
	public void onAuthListener(ABResult result) {
		if (result == null) {
			getActivity().finish();
			return;
		}
		if (result.equals(ABResult.SUCCESS)) {
			prepareContent(new OnJobCompleteListener() {

				@Override
				public void callback(ABResult result) {
					onLoadFragmentCompleteListener.callback(result);
					if (contentPrepared != null) contentPrepared.callback(result);
				}
			});

		} else if (result.equals(ABResult.FAILED)) {
			((AppsBuilderApplication) getActivity().getApplication())
					.getAbMessageBar(getActivity(), true).show(
							"Login failed. Please check your credentials and try again.",
							"OK", -1, new MessageBar.OnMessageClickListener() {

								@Override
								public void onMessageClick() {
									app.checkAuthApp(getActivity(), getView(), json,
											AppsBuilderFragment.this, false);
								}
							});
		}
	}

	/**
	 * Throws at once on a null listener. Feeds report SUCCESS from a new thread without parsing
	 * anything. Other nodes take items from "categories" or "child" and report SUCCESS, or report
	 * FAILED on a JSONException.
	 */
	protected void prepareContent(final OnJobCompleteListener contentPrepared) {
		if (contentPrepared == null) {
			throw new IllegalStateException(
					"You should create one OnJobCompleteListener per the Fragment");
		}

		JSONObject option = (json == null) ? null : json.optJSONObject("option");

		if (option!= null){
			String type = option.optString("type", null); // optString means either the value or null
			if (type != null) {
				if (type.equals("xml")) {
					String urlType = option.optString("urltype");
					if (urlType.equals("feeds")) {
						isFeedSeed = true;
					}
				}
			}
		}

		if (isFeeds || isFeedSeed) {
			// load feeds content in background
			new Thread(new Runnable() {
				@Override
				public void run() {
					contentPrepared.callback(AppsBuilderApplication.ABResult.SUCCESS);
				}
			}).start();

		} else {
			try {
				if (json.has("categories")) {
					items = json.getJSONArray("categories");
				} else if (json.has("child")) {
					items = json.getJSONArray("child");
				}

				contentPrepared.callback(AppsBuilderApplication.ABResult.SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
				contentPrepared.callback(AppsBuilderApplication.ABResult.FAILED);
			}
		}
	}

	/**
	 * Only tagged views on Honeycomb or later get their alpha changed, to full or to 0.4 depending
	 * on the action bits; returning false leaves the event unconsumed, so click handling still
	 * runs.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view.getTag() != null && Utilities.hasHoneycomb()) {
			if ((event.getAction() & 0) > 0 || (event.getAction() & 5) > 0) {
				view.setAlpha(1f);
			} else {
				view.setAlpha(0.4f);
			}
		}
		return false;
	}
}
