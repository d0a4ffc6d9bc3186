/*
 * Shows a feed page. When contentPrepared (set in onCreate) is called with SUCCESS, loadFeed
 * downloads the feed through JSONManager.getFeed and adds the page's "option" to it. It then
 * either signals the adapter listener or shows an error or empty message. Pull-to-refresh runs
 * loadFeed again. A click maps the list position to an item index and opens that item with the
 * feed, index, treeCategory and feedType. The slider layout opens it in a child fragment, any
 * other layout in a secondary activity.
 */
package com.fenrivio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenrivio.AppsBuilderApplication.ABResult;
import com.fenrivio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;
import com.fenrivio.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentFeed extends AppsBuilderFragment {

	// the downloaded feed: {"infos":{...},"items":[...]} with the page's "option"
	JSONObject feed;

	final void loadFeed() {
		JSONManager.getFeed(getActivity(), json, null, new OnAsyncJSONDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(JSONObject jobOutput) {
				// The fragment may be detached by the time the download ends; with no activity the
				// result is dropped.
				if (getActivity() == null) {
					return;
				}
				if (jobOutput == null) {
					Utilities.showMessageNetworkError(getActivity(), contentPrepared, sLayout);
					return;
				}
				try {
					// Copies the page's "option" into the feed so itemClick passes it along;
					// putOpt adds nothing when the option is absent.
					jobOutput.putOpt("option", json.optJSONObject("option"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				feed = jobOutput;
				items = feed.optJSONArray("items");
				// An absent or empty "items" array shows the no-content message and skips the
				// adapter callback.
				if (items == null || items.length() < 1) {
					Utilities.showMessageNoContent(getActivity());
				} else {
					// the list gets its adapter, then the items
					onLoadFragmentAdapterCompleteListener.callback(ABResult.SUCCESS);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set ahead of super.onCreate, so it is already true while the base onCreate runs.
		isFeeds = true;
		super.onCreate(savedInstanceState);
		// getArguments() must not be null; without a "feedType" argument the feed counts as "web".
		feedType = getArguments().getString("feedType", "web");

		contentPrepared = new OnJobCompleteListener() {
			@Override
			public void callback(ABResult result) {
				if (result.equals(ABResult.SUCCESS)) {
					loadFeed();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Example: feedType "Audio" matches case-insensitively and "Audio" itself becomes the
		// layout name; any other type takes the page's "layout". On tablets getTabletLayout
		// replaces both.
		String layout = "audio".equalsIgnoreCase(feedType) ? feedType : json.optString("layout");
		setLayout(inflater, container, Utilities.isTablet(getActivity()) ? Utilities.getTabletLayout(getActivity(), home) : layout, json.optJSONObject("layoutoption"));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onRefreshStarted(View view) {
		loadFeed();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		if (parent instanceof ListView) {
			// A ListView counts header views in its positions, so with one header a click at
			// position 3 opens item 2.
			position -= ((ListView) parent).getHeaderViewsCount();
		}
		itemClick(position);
	}

	@Override
	protected void itemClick(int index) {
		super.itemClick(index);
		AppsBuilderApplication application = (AppsBuilderApplication) getActivity().getApplication();
		Bundle arguments = new Bundle();
		arguments.putIntegerArrayList("treeCategory", treeCategory);
		arguments.putString("feed", application.setNextFeed(getActivity(), feed));
		arguments.putInt("index", index);
		arguments.putString("feedType", feedType);

		if (isSlider()) {
			// the slider layout shows the items in place
			final Fragment fragment = Fragment.instantiate(getActivity(), AppsBuilderFragmentWebViewSlider.class.getName(), arguments);
			AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
				@Override
				public void run() {
					getChildFragmentManager().beginTransaction().replace(dummyFrameId, fragment).commit();
				}
			});
		} else {
			Intent intent = new Intent(getActivity(), AppsBuilderFragmentActivity.class);
			intent.putExtra("isSecondaryActivity", true);
			intent.putExtra("fragmentClass", AppsBuilderFragmentWebViewSlider.class.getCanonicalName());
			intent.putExtras(arguments);
			Utilities.startActivity(getActivity(), intent, false, false);
		}
	}
}
