/*
 * Shows a category page whose entries open further pages, building each child fragment from the
 * item's JSON and the index path down the category tree. On tab layouts, unless the child is
 * marked as tablet content, the child is added to the main container on the back stack and the
 * current page is detached. Otherwise a secondary AppsBuilderFragmentActivity is launched with the
 * child's class name, arguments and the tree path.
 */
package com.fenrivio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppsBuilderFragmentCategory extends AppsBuilderFragment {

	@Override
	public void itemClick(int position) {
		super.itemClick(position);		
		final AppsBuilderApplication application = (AppsBuilderApplication) getActivity().getApplication();
		// Cloned so the parent's path is not changed, e.g. path [2, 5] and position 3 give [2, 5,
		// 3] for the child.
		ArrayList<Integer> categoryPath = (ArrayList<Integer>) treeCategory.clone();
		categoryPath.add(Integer.valueOf(position));
		try {
			final JSONObject item = items.getJSONObject(position);
			final Fragment fragment = Utilities.getFragment(getActivity(), item, categoryPath);			
			if (application.isAppLayoutTab() && !fragment.getArguments().getBoolean("tabletContent")) {
				if (fragment != null) {
					AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {						
						@Override
						public void run() {
							FragmentManager fm = getActivity().getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							if (!application.isAppLayoutTab()) {
								ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
							}
							ft.add(R.id.mainContainer, fragment);
							ft.addToBackStack(null);
							// Detaching rather than removing keeps this page on the back stack so
							// popping returns to it.
							ft.detach(getFragment());
							ft.commit();		
						}
					});
				}
			} else {
				Intent intent = new Intent(getActivity(), AppsBuilderFragmentActivity.class);
				intent.putExtra("isSecondaryActivity", true);
				// The secondary activity rebuilds the child from its canonical class name and the
				// copied arguments.
				intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
				intent.putExtra("treeCategory", treeCategory);
				intent.putExtras(fragment.getArguments());
				Utilities.startActivity(getActivity(), intent, false, false);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		 
		super.onCreate(savedInstanceState);
		// Forwards successful loads to the adapter-complete listener, except for the tabslide
		// layout.
		contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {			
			@Override
			public void callback(AppsBuilderApplication.ABResult result) {
				if (result.equals(AppsBuilderApplication.ABResult.SUCCESS) && !sLayout.equalsIgnoreCase("tabslide")) {
					onLoadFragmentAdapterCompleteListener.callback(result);
				}	
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		JSONObject layoutParams = json.optJSONObject("layoutoption");
		// Tablets take the layout chosen for the home page; phones take the item's own layout
		// value, or null when it has none.
		setLayout(inflater, container, Utilities.isTablet(getActivity()) ? Utilities.getTabletLayout(getActivity(), home) : json.optString("layout", null), layoutParams);
		Utilities.setBanners(getActivity(), view, layoutParams, this);
		return super.onCreateView(inflater, container, savedInstanceState);		
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {	
		super.onItemClick(parent, view, position, id);		
		if (parent instanceof ListView) {
			// List headers count as rows, so with one header a tap on row 3 refers to item 2.
			position -= ((ListView) parent).getHeaderViewsCount();
		}
		itemClick(position);		
	}
}
