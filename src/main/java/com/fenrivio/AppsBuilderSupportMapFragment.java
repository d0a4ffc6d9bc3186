/*
 * Shows a Google map whose markers come from the category JSON's "option" object: a geocoded
 * address, a downloaded KML file, or a server feed parsed as KML. onCreateView waits for the first
 * layout before fetching the map, then setupMapIfNeeded applies the map type and traffic, installs
 * the info window adapter and calls setupMap to load markers. Downloaded text reaches setMarkers
 * through parseAndPrepareMarkers on the main thread, and setMarkers then applies the location
 * setting and fits the camera to the markers. The map type, position and traffic flags are static,
 * so every instance shares them and they outlive the fragment. Camera moves that fail before
 * layout are retried once on the next global layout.
 */
package com.fenrivio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.fenrivio.AppsBuilderApplication.DownloadData;
import com.fenrivio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fenrivio.Other.MarkerData;
import com.fenrivio.Other.SaxXmlParser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AppsBuilderSupportMapFragment extends SupportMapFragment {
	
	/** Application instance */
	AppsBuilderApplication app;
	/** Layout View */
	View view;
	
	/** Marker data */
	MarkerData[] markerInfo;
	
	/** The Google map */
	GoogleMap mMap;
	
	/** Show user's location on map, default is false. */
	private static boolean showPosition = false;	
	
	/** Map type, default is normal type. */
	private static int mapType = GoogleMap.MAP_TYPE_NORMAL;
		
	/** Show traffic option, default is false */
	private static boolean traffic = false;
	
	/** Category JSON holding the map options */
	JSONObject json;
	
	/** Log tag. */
	private String LOG_TAG = "AppsBuilderSupportMapFragment";

	
	/** the address's place, null when it can't be found */
	private LatLng geocode(String text)
	{
		// Blocks on the Geocoder lookup, so setupMap calls this from a worker thread; it asks for
		// at most one match and uses the first. An empty result or an IOException both give null.
		Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());    
		LatLng location = null;
		try {
			List<Address> addressList = geocoder.getFromLocationName(text, 1);

			if (addressList.size() > 0) { 
				double longitude = addressList.get(0).getLongitude();
				double latitude = addressList.get(0).getLatitude();
				location = new LatLng(latitude, longitude);
			}
			else {
				location = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			location = null;
		}

		return location;
	}

	/**
	 * dest must not be null. A null origin leaves out the saddr part entirely.
	 */
	final String getDirectionsUrl(LatLng origin,LatLng dest){

		// Origin of route (none: the maps app's own location)
		String str_origin = origin == null ? "" : "saddr="+origin.latitude+","+origin.longitude+"&";

		// Destination of route
		String str_dest = "daddr="+dest.latitude+","+dest.longitude;

		final String urlString = "http://maps.google.com/maps?" + str_origin + str_dest;

		return urlString;
	}


	
	
	
	/**
	 * May be called from a download callback, so the map work is posted to the main thread. Null
	 * or empty text is ignored.
	 */
	final void parseAndPrepareMarkers(final String kmlToParse) {
		
		AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
			
			@Override
			public void run() {
				
				if(!TextUtils.isEmpty(kmlToParse)) {
					SaxXmlParser saxXmlParser4KML = new SaxXmlParser(kmlToParse, getActivity());
					MarkerData[] markerData = saxXmlParser4KML.getMarkerData();
					if (markerData.length > 0) {
						// markerInfo is replaced only when at least one marker was parsed, so
						// setMapType re-fits to the last non-empty set.
						setMarkers(markerData);
						markerInfo = markerData;
					}
				}
				
			}
		});
		
	}
	
	
	/**
	 * Snippets shorter than two characters are treated as having no details. Otherwise the HTML is
	 * shown in a web view fragment inside a secondary AppsBuilderFragmentActivity, whose fragment
	 * class name and arguments are passed as extras.
	 */
	final void viewMarkerDetails(final Marker marker) {
		
		String html = marker.getSnippet();
		
		if(html!=null && html.length()>1) {
			FragmentActivity activity = getActivity();
			Fragment fragment = Utilities.prepareWebViewFragmentContent(activity, html);	 
			
			Intent intent = new Intent(activity, AppsBuilderFragmentActivity.class);
			intent.putExtra("isSecondaryActivity", true);
			intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
			intent.putExtras(fragment.getArguments());
			Utilities.startActivity(activity, intent, false, false);
		}
	}
	
	/**
	 * Builds the smallest box holding all markers and moves the camera to it with 50 pixels of
	 * padding. Example: markers at (45.0, 9.0) and (45.4, 9.3) give south-west (45.0, 9.0) and
	 * north-east (45.4, 9.3). With null or empty input the sentinel values stay, giving an
	 * inverted box.
	 */
	public void autoZoom(final MarkerData[] localMarkers) {
		
		//newLatLngBounds Call
		double maxLat = -Double.MAX_VALUE, minLat = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE, minLon = Double.MAX_VALUE;
		double markerLat, markerLon;
		if(localMarkers != null ) {
			for (int i = 0; i < localMarkers.length; i++) {
				markerLat = localMarkers[i].getLat(); //Retrive Latitude
				markerLon = localMarkers[i].getLng(); //Retrive Longitude
		
				maxLat = Math.max(markerLat, maxLat);
				minLat = Math.min(markerLat, minLat);
				maxLon = Math.max(markerLon, maxLon);
				minLon = Math.min(markerLon, minLon);
			}
		}
		
		
		LatLngBounds latLonBound = null;
		
		try {
			// If the constructor rejects the inverted box, latLonBound stays null and the catch
			// below adds no retry.
			latLonBound = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
			// newLatLngBounds with padding needs the map view to have a size. Before layout
			// moveCamera throws, and the catch defers the same move to the next global layout.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLonBound, 50));
		}
		catch(Exception e) {
			if(view.getViewTreeObserver().isAlive() && latLonBound!=null) {
				final LatLngBounds pendingBound = latLonBound;
				view.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN) {
							// Older API levels only have the deprecated removal method. The
							// listener removes itself so the move runs once.
							view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						else {
							view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						
						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(pendingBound, 50));
					}
				});
			}
		}
		
	}
	
	public boolean getShowPosition(){
		return showPosition;
	}
	
	public boolean getTraffic(){
		return traffic;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view from SupportMapFragment has not been measured yet, so map setup waits for its
		// first global layout.
		view = super.onCreateView(inflater, container, savedInstanceState);
		
		if(view.getViewTreeObserver().isAlive()) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if(!Utilities.hasJellyBean()) {
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					else {
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					
					// getMap may return null, in which case setupMapIfNeeded does nothing and no
					// markers load.
					mMap = getMap();
					setupMapIfNeeded();
				}
			});
		}
		
		return view;
	}
	
	/**
	 * Sets the value of mapType.
	 * 
	 * @param type one of the GoogleMap.MAP_TYPE_* constants
	 */
	public void setMapType(int type) {
		// Needs mMap to be set, so it is usable only after the first layout. The value is stored
		// statically and reused by later instances.
		mapType = type;
		mMap.setMapType(mapType);
		autoZoom(markerInfo);
	}

	/**Sets the markers on the map.
	 * 
	 * @param markerData marker data
	 */
	public void setMarkers(MarkerData[] markerData){

		// A null array is skipped entirely, including the location setting and the auto zoom.
		if(markerData!=null){

			for(int i = 0; i < markerData.length; i ++)     {

				// Get the next marker's coordinates.
				LatLng markerCoor = new LatLng(markerData[i].getLat(),
						markerData[i].getLng());

				//add the marker to the map.
				if(markerCoor != null ) {
					//Create MarkerOption Class

					final MarkerOptions options = new MarkerOptions();    
					options.position(markerCoor);

					//Retrieves the marker name, or title, if it exists.
					String markerTitle =  markerData[i].getNome();
					if(markerTitle != null ) {
						options.title(markerTitle);
					}

					//Retrieves the marker snippet, or description, if it exists.
					String markerDescription =  markerData[i].getDescrizione();

					if(markerDescription != null ) {
						options.snippet(markerDescription); 
					}

					String imageUrl = markerData[i].getIconUrl();
					// A marker with an icon URL is added only when Volley answers, so it can
					// appear after autoZoom has already run. Each marker captures its own final
					// options object. Passing 0 for both maximum sizes keeps the bitmap at its
					// downloaded size.
					if(imageUrl!=null) {
						ImageRequest imageRequest = new ImageRequest(imageUrl, new Listener<Bitmap>() {

							@Override
							public void onResponse(Bitmap response) {
								options.icon(BitmapDescriptorFactory.fromBitmap(response));
								mMap.addMarker(options);

							}
						}, 0, 0, null, new ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								// no icon: the marker gets the default pin
								options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pushpinblue));
								mMap.addMarker(options);
							}
						});
						AppsBuilderApplication.addImageRequest(getActivity(), imageRequest);
					}
					else {
						options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pushpinblue));
						//Add the marker values in the marker class
						mMap.addMarker(options);
					}
				}
			}
			
			// Both calls run right after the loop, using the coordinates only, even while icon
			// requests are still pending.
			showPosition();
			autoZoom(markerData);
		}    
	}

	/**Sets the showPosition.
	 * 
	 * @param show true to show user's position, false to hide it
	 */
	public void setShowPosition(boolean show){
		showPosition=show;
	}
	
	/**Sets the showTraffic.
	 * 
	 * @param show true to show traffic, false to hide it
	 */
	public void setTraffic(boolean show){
		traffic=show;
	}

	//set the map
	public void setupMap() {
		
		// The app reference is kept for the feed server address and for the location client used
		// by the navigator action.
		app = (AppsBuilderApplication)getActivity().getApplication();
		
		//category path of this map
		ArrayList<Integer> listTreeCategory = new ArrayList<Integer>();
		// The arguments must be set. A missing "treeCategory" list gives an empty category path.
		ArrayList<Integer> treeCategory = getArguments().getIntegerArrayList("treeCategory");
		if(treeCategory!=null) {
			listTreeCategory.addAll(treeCategory);
		}
		
		json=AppsBuilderApplication.getABCategory(getActivity(), listTreeCategory);
		

		if (mMap != null) {
			
			// json must be non-null here. With no "option" object no markers are loaded.
			JSONObject option = json.optJSONObject("option");
			if(option!=null) {
			
				// A missing maptype falls back to a value that matches none of the three branches,
				// so nothing is added.
				String maptype = option.optString("maptype", "fallback");
				if(maptype.equalsIgnoreCase("address")) {
					// optString returns an empty string when "address" is absent, and the geocoder
					// is still asked with it.
					final String address = option.optString("address");
					// the geocoder asks the network: off the main thread
					new Thread(new Runnable() {

						@Override
						public void run() {
							// The lookup runs on this worker thread, and the marker is added on
							// the main thread. A null result adds nothing. zoom uses its default
							// level of 19.
							final LatLng addressLocation = geocode(address);
							AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {

								@Override
								public void run() {
									if(addressLocation != null) {
										mMap.addMarker(new MarkerOptions().position(addressLocation).title(address));
										zoom(addressLocation);
									}
								}
							});
						}
					}).start();
				}
				else if(maptype.equalsIgnoreCase("kml")) {
					final String kmlUrl = option.optString("kml");
					
					// The KML download is started from a new thread. Its callback hands the text
					// to parseAndPrepareMarkers, which moves back to the main thread.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							String url = kmlUrl;
							JSONManager.getUrlMap(getActivity(), url, new OnAsyncDownloadCompleteListener() {
								
								@Override
								public void onAsyncDownloadComplete(DownloadData result) {
									String kmlToParse = result._result;
									parseAndPrepareMarkers(kmlToParse);
								}
							});
							
						}
					}).start();
					
				}
				else if(maptype.equalsIgnoreCase("feed")) {
					// The feed address is the app server followed by the feed_link string
					// formatted with the "feed" option value.
					String url = app.getServer() + String.format(getString(R.string.feed_link), option.optString("feed"));
					Utilities.getRemoteFile(getActivity(), url, null, new OnAsyncDownloadCompleteListener() {
						
						@Override
						public void onAsyncDownloadComplete(DownloadData result) {
							String kmlToParse = result._result;
							parseAndPrepareMarkers(kmlToParse);
						}
					}, false);
				}
				
			}
		}
	}
	
	public void setupMapIfNeeded() {
		// Does nothing when the map is unavailable. The order matters: type and traffic are
		// applied and the adapter is installed before setupMap starts any marker loading.
		if (mMap != null) {
			
			mMap.setMapType(mapType);
			
			showTraffic();
			
			//set the Adapter for the infowindow
			mMap.setInfoWindowAdapter(new InfoWindowAdapter() {

				// Use default InfoWindow frame
				@Override
				public View getInfoWindow(Marker marker) {
					// Returning null keeps the default window frame, so only getInfoContents
					// supplies the inner view.
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
					// Getting view from the layout file infowindow_layout
					View v = getActivity().getLayoutInflater().inflate(R.layout.infowindowlayout, null);

					// Getting reference to the TextView to set title
					TextView title = (TextView) v.findViewById(R.id.map_title);

					title.setText(marker.getTitle());
					title.setTypeface(null, Typeface.BOLD);

					ImageView icon = (ImageView) v.findViewById(R.id.map_image);

					// The click listener is set again each time an info window is drawn. It reads
					// json at click time, not when the window was built.
					mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){

						@Override
						public void onInfoWindowClick(final Marker marker) {
							JSONObject localJSON = json.optJSONObject("option");
							
							// Without the "route" option a click opens the details directly. With
							// it, a dialog offers Details (index 0) and Navigator (index 1).
							if(!localJSON.optBoolean("route", false)) {
								viewMarkerDetails(marker);
							}
							else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("Select the action:");

								ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
								arrayAdapter.add("Details");
								arrayAdapter.add("Navigator");
								
								builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int item) {
										switch (item) {
										case 0:
											viewMarkerDetails(marker);
											break;
										case 1:
											// no known location: the maps app starts from where the device is
											Location last = app.mLocationClient == null ? null : app.mLocationClient.getLastLocation();
											LatLng source = last == null ? null : new LatLng(last.getLatitude(), last.getLongitude());
											LatLng dest = marker.getPosition();
											String intentUrl = getDirectionsUrl(source, dest);
									
											Uri uri = Uri.parse(intentUrl);
											// An ACTION_VIEW intent on the http URL hands the
											// route to whatever app handles that link.
											Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
											startActivity(intent);
											break;
										default:
											break;
										}
									}
								});

								builder.show();

							}
						}
					});

					// Every info window shows the same logo, whatever the marker.
					icon.setImageResource(R.drawable.appsbuilderlogo);

					// Returning the view containing InfoWindow contents
					return v;
				}
			});
			
			
			setupMap();
		}
	}

	
	
	/**Applies the showPosition setting to the map.
	 */
	public void showPosition(){
		// Needs mMap to be non-null. It applies the static flag as it stands at call time.
		mMap.setMyLocationEnabled(showPosition);     

	}

	/**Applies the showTraffic setting to the map.
	 */
	public void showTraffic(){
		mMap.setTrafficEnabled(traffic);    
	}

	/**
	 * Strips HTML tag.
	 * 
	 * @param html html tagged text
	 * @return stripped html text
	 * **/
	public String stripTag(String html) {
		// Parses the text as HTML and keeps only its plain characters, dropping the tags.
		return Html.fromHtml(html).toString();

	}

	/**
	 * zoom to specific latitudes and longitudes at Default zoom level.
	 */
	public void zoom(LatLng location) {
		// 19 is the default zoom level used for the geocoded address marker.
		zoom(location,19);
	}

	/**
	 * zoom to specific latitudes and longitudes at the given zoom level.
	 * @param location
	 * @param zoom
	 */
	public void zoom(final LatLng location, final int zoom) {

		// A null location or a zoom of zero or less is ignored.
		if(location!=null && zoom>0) {
			
			try {
				// If the map is not ready, the same animation is deferred to the next global
				// layout and runs once.
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
				
			}
			catch (IllegalStateException e) {
				if(view.getViewTreeObserver().isAlive()) {
					view.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							//Remove listener so it runs only once
							if(!Utilities.hasJellyBean()) {
								view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
							else {
								view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							
							mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
						}
					});
				}
			}
		}
	}
}
