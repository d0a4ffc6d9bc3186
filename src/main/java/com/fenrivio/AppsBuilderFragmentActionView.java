/*
 * Opens the "uri" argument with an ACTION_VIEW intent once the listener stored in the inherited
 * contentPrepared field gets a SUCCESS result, adding an SMS body when "itype" is "sms". It
 * inflates a horizontal grid layout into the inherited view field and clears history on pause.
 */
package com.fenrivio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AppsBuilderFragmentActionView extends AppsBuilderFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {
			public void callback(AppsBuilderApplication.ABResult result) {
				if (result.equals(AppsBuilderApplication.ABResult.SUCCESS)) {
					// An empty uri skips the launch entirely, as does any result other than
					// SUCCESS.
					if (!getArguments().getString("uri").equals("")) {
						try {
							Uri uri = Uri.parse(getArguments().getString("uri"));
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							String itype = getArguments().getString("itype");
							// The itype check ignores case, so "SMS" also adds the body extra.
							if (itype != null && itype.equalsIgnoreCase("sms")) {
								i.putExtra("sms_body", getArguments().getString("sms_body"));
							}
							Utilities.startActivity(getActivity(), i, false, false);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inherited view field is set before delegating to the superclass.
		view = inflater.inflate(R.layout.gridview_horizontal, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		Utilities.clearHistory(getActivity(), false);
	}
}
