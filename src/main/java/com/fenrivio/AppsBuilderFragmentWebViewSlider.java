/*
 * Shows a feed's items as swipeable pages, each a web-view fragment built from a copy of the feed
 * JSON whose "items" key holds only that page's item. onCreate installs a completion listener
 * that, on success, loads the feed and its items array, then builds the adapter and attaches it to
 * the pager found under its generated id. So onCreateView must have set pagerViewId and view
 * before that listener's main-thread runnable runs. The options menu shares the page currently
 * shown, using its "title" and "link".
 */
package com.fenrivio;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenrivio.AppsBuilderApplication.ABResult;
import com.fenrivio.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentWebViewSlider extends AppsBuilderFragment {
	/**
	 * Page to open first, read from the "index" argument once the feed is ready.
	 */
	int index;
	/**
	 * Id generated at runtime and given to the pager in onCreateView, so the pager is looked up by
	 * this value rather than by R.id.pager.
	 */
	int pagerViewId;
	ViewPager pager;
	String feedType;
	WebViewPagerAdapter webViewPageAdapter;	
	
	public class WebViewPagerAdapter extends FragmentStatePagerAdapter {
		
		public WebViewPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}
		
		@Override
		public android.support.v4.app.Fragment getItem(int position) {

			JSONObject newJson = null;
			try {
				AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
				// Copies the whole feed by re-parsing its text, so replacing "items" below leaves
				// the json field untouched; position 2, for example, yields the feed with "items"
				// set to the third item object.
				newJson = new JSONObject(json.toString());
				newJson.put("items", items.optJSONObject(position));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return AppsBuilderFragmentWebView.newInstance(getActivity(), position, feedType, newJson.toString());
		}
		
		@Override
		public int getCount() {
			// Page count follows the length of the items array.
			return items.length();
		}
		
	}
	
	private void shareItem() {
		// Shares the page on screen; a missing "title" or "link" throws, and the exception is only
		// printed.
		int currentItem = pager.getCurrentItem();
		try {
			String title = items.getJSONObject(currentItem).getString("title");
			String link = items.getJSONObject(currentItem).getString("link");
			Utilities.share(getActivity(), title, link);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	feedType = getArguments().getString("feedType");
    	// With no feedType argument, "web" is used, so feedType is non-null for the menu check
    	// below.
    	if (feedType == null) {
    		feedType = "web";
    	}

		contentPrepared = new OnJobCompleteListener() {
			@Override
			public void callback(ABResult result) {
				if (result.equals(ABResult.SUCCESS)) {
					AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
					index = getArguments().getInt("index");
					try {
						json = app.getFeed(getActivity(), getArguments().getString("feed"));
						items = json.optJSONArray("items");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// the pager on the main thread (prepareContent calls back on its own thread for feeds)
					AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
						@Override
						public void run() {
					webViewPageAdapter = new WebViewPagerAdapter(getActivity().getSupportFragmentManager());
					pager = (ViewPager) view.findViewById(pagerViewId);
					pager.setAdapter(webViewPageAdapter);
		            // Leaves a 25-pixel gap between neighbouring pages.
		            pager.setPageMargin(25);
		            pager.setCurrentItem(index);
						}
					});
		            
				}
			}
		};

	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (feedType != null) {
			// Inflates only when the custom item is absent, so the web-view menu is not added
			// twice.
			if (menu.findItem(R.id.action_custom_0) == null) {
				inflater.inflate(R.menu.menu_webview, menu);
				boolean sharing = true;
				JSONObject option = json.optJSONObject("option"); 
				if (option != null) {
					// Sharing stays on unless the feed's "option" object sets allow_sharing to
					// false; when off, a null icon is set on the item.
					sharing = option.optBoolean("allow_sharing", true);
				}
				if (sharing) {
					Utilities.setIconMenu(getActivity(), "share", menu.findItem(R.id.action_custom_0));
				} else {
					Utilities.setIconMenu(getActivity(), null, menu.findItem(R.id.action_custom_0));
				}
			}
		}
		// Drops the picasa action whenever an earlier inflation added it.
		if(menu.findItem(R.id.action_picasa) != null) {
			menu.removeItem(R.id.action_picasa);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_pager, container, false);
		
		pagerViewId = Utilities.generateViewId();
		view.findViewById(R.id.pager).setId(pagerViewId);
		
		// When shown as a tab slider, this fragment neither sets the action bar title nor turns on
		// its options menu.
		boolean isTabSlider = getArguments().getBoolean("fragmentTabSlider", false);
		if (!isTabSlider) {
			Utilities.setIconTitleActionBar(getActivity(), home, json);
			setHasOptionsMenu(true);
		}
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Only the custom item is handled here; any other item goes to the superclass.
		if (item.getItemId() == R.id.action_custom_0) {
			shareItem();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pager stays null until the feed has loaded, so the page is re-selected only after that.
		if (pager != null) {
			pager.setCurrentItem(pager.getCurrentItem());
		}
	}
}
