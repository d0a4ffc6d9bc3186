// Stand-in for Google Maps' SupportMapFragment: a support-v4 Fragment whose view is a plain
// FrameLayout holding the (undrawn) GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout mapView = new FrameLayout(getActivity());
		map = new GoogleMap(mapView);
		return mapView;
	}

	/** The map of this fragment's view, or null before the view is created. */
	public GoogleMap getMap() {
		return map;
	}
}
