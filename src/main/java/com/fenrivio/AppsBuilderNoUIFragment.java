/*
 * A fragment with no view that, on creation, opens its "uri" argument with an ACTION_VIEW intent.
 * It falls back to the "market-url" argument when the uri is empty or launching it throws
 * ActivityNotFoundException.
 */
package com.fenrivio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AppsBuilderNoUIFragment extends Fragment {
	
	private String  sUri;
	private String sMarketUrl;
	private final int DEEP_LINK = 5443;
	
	private final String TAG = "AppsBuilderNoUIFragment";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		// Returning null gives the fragment no layout; all of its work happens in onCreate.
		return null;
	}
	
	/**
	 * Opens sMarketUrl with ACTION_VIEW, and does nothing when it is empty.
	 */
	private void launchMarketUrl(){
		
		if((sMarketUrl != null)&&(!TextUtils.isEmpty(sMarketUrl))){
			Uri uriMarket = Uri.parse(sMarketUrl);
		    Intent intentMarket = new Intent(Intent.ACTION_VIEW, uriMarket);
			Utilities.startActivity(getActivity(), intentMarket,true,false);
		}
		
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained instance is not re-created on configuration changes, so the launch in
		// onCreate is not repeated on rotation.
		setRetainInstance(true);
		
		// getArguments() must be set; missing keys give empty strings.
		sUri = getArguments().getString("uri","");
		sMarketUrl = getArguments().getString("market-url", "");
		
		if((sUri != null)&&(!TextUtils.isEmpty(sUri))){
				
			Uri uri = Uri.parse(sUri);
		    // create the intent with the action and data
		    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    try {
				Utilities.startActivity(getActivity(), intent,true,false);
			} catch (ActivityNotFoundException e) {
				// The market url is tried only when no activity could handle the uri.
				launchMarketUrl();
			}
		    
		}else{
			launchMarketUrl();
		}
		
	}

}
