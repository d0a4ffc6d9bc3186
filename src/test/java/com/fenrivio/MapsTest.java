/*
 * Robolectric tests for the map pages, plus one direct KML parse. The DeviceGeocoder shadow stands
 * in for the device geocoding service. openMap taps a page in the home list and waits until its
 * map holds the expected markers and has a camera target. The tests then check marker titles,
 * positions, snippets, icons, the camera centre, info-window taps and the route intents. The
 * shadow keeps its state in static fields that every test shares, so resetDevice clears them after
 * each test. The find helper walks the view tree and serves both tapInfoWindow and the description
 * check.
 */
package com.fenrivio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.fenrivio.Other.MarkerData;
import com.fenrivio.Other.SaxXmlParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Makes every Geocoder in these tests run DeviceGeocoder's method in place of the real service.
 */
@Config(shadows = MapsTest.DeviceGeocoder.class)
public class MapsTest extends AppDriver {

	/** the device's geocoding service: answers each name with the addresses it is given */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static because Robolectric creates the shadow instances itself, so a test can only reach
		 * them through class fields. Tests seed it before opening a page.
		 */
		static List<Address> answer = new ArrayList<Address>();
		/**
		 * Each name the app asked the geocoder for, in call order. The address test checks it
		 * holds exactly one query.
		 */
		static List<String> asked = new ArrayList<String>();
		/**
		 * Becomes true if any geocoding call ran on the main looper's thread.
		 */
		static boolean onMainThread;

		/**
		 * Only this overload is shadowed: the one with a bounding box that reports through a
		 * GeocodeListener.
		 */
		@Implementation
		protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
				double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
			asked.add(name);
			// The OR-assignment keeps the flag true once set, so a later call from a background
			// thread cannot hide an earlier main-thread call.
			onMainThread |= Looper.myLooper() == Looper.getMainLooper();
			// Math.min caps the reply at max and at what was seeded. With one seeded address and
			// max 5, subList(0, 1) gives that one address. With none seeded, the listener gets an
			// empty list instead of an IndexOutOfBoundsException.
			listener.onGeocode(answer.subList(0, Math.min(max, answer.size())));
		}
	}

	/**
	 * Runs after every test, even a failing one. Without it, seeded addresses and recorded names
	 * would leak into the next test.
	 */
	@After
	public void resetDevice() throws Exception {
		DeviceGeocoder.answer.clear();
		DeviceGeocoder.asked.clear();
		DeviceGeocoder.onMainThread = false;
		// Clears the application's static location client so the next test does not see a client
		// left over from this one.
		setStatic(AppsBuilderApplication.class, "mLocationClient", null);
	}

	/** home, then the user scrolls the list to the page's item and taps it; the map once it holds the markers */
	static AppsBuilderSupportMapFragment openMap(String item, final int markers) throws Exception {
		AppsBuilderFragmentActivity home = home();
		// The list only holds the page items once home shows its categories; scanning earlier
		// would find nothing.
		waitForText(home, "Layouts");
		AbsListView list = (AbsListView) home.findViewById(android.R.id.list);
		Activity page = null;
		// Stops at the first row whose view contains the item text, because page is set as soon as
		// the tap opens an activity.
		for (int i = 0; i < list.getCount() && page == null; i++) {
			// Builds each row fresh from the adapter, since the list only has child views for rows
			// on screen and the item may be further down.
			View view = list.getAdapter().getView(i, null, list);
			if (find(view, item) != null) {
				// Passes the built view, its position and the adapter's id, as a real tap would.
				list.performItemClick(view, i, list.getItemIdAtPosition(i));
				page = next(home);
			}
		}
		// If no row matched, page is still null here and the cast chain throws a
		// NullPointerException.
		AppsBuilderSupportMapFragment fragment = (AppsBuilderSupportMapFragment) ((AppsBuilderFragmentActivity) page)
				.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
		final GoogleMap map = fragment.getMap();
		// Waits for both the marker count and a camera target. For example, openMap("Stores", 4)
		// returns only once four markers are on the map and the camera has been placed.
		waitFor(markers + " markers", new Condition() {
			public boolean holds() {
				return map.getMarkers().size() == markers && map.getCameraTarget() != null;
			}
		});
		return fragment;
	}

	/** the view showing the text, or the first WebView when text is null */
	static View find(View view, String text) {
		// With a null text, the first WebView matches. Otherwise only a TextView whose text equals
		// the given one exactly matches.
		if (text == null ? view instanceof WebView : view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		// Depth-first, checking a parent before its children and children in index order, so the
		// first match in that order wins.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static Marker marker(GoogleMap map, String title) {
		// Returns the first marker with that title. It fails the test with the missing title
		// rather than returning null.
		for (Marker marker : map.getMarkers()) if (title.equals(marker.getTitle())) return marker;
		throw new AssertionError("no marker " + title);
	}

	static void assertAt(double lat, double lng, LatLng point) {
		// A tolerance of 1e-6 degrees, which is about a tenth of a metre on the ground.
		assertEquals(lat, point.latitude, 1e-6);
		assertEquals(lng, point.longitude, 1e-6);
	}

	/** the user taps the marker, then its info window */
	static void tapInfoWindow(Activity page, Marker marker) {
		// Showing the window puts its title text into the page's view tree, where find can reach
		// it.
		marker.showInfoWindow();
		// Finds the title's TextView, then climbs its parents until it reaches the view holding
		// the window's click listener.
		View window = find(page.getWindow().getDecorView(), marker.getTitle());
		while (!window.hasOnClickListeners()) window = (View) window.getParent();
		window.performClick();
	}

	static Address address(double lat, double lng) {
		Address address = new Address(Locale.ITALY);
		address.setLatitude(lat);
		address.setLongitude(lng);
		return address;
	}

	@Test
	public void addressPageMarksTheGeocodedAddressAndZoomsToIt() throws Exception {
		// One seeded address, so the page's single geocoding query gets this point.
		DeviceGeocoder.answer.add(address(44.4075, 8.9336));
		GoogleMap map = openMap("Office", 1).getMap();
		assertEquals(Arrays.asList("Via Roma 10, Genova, Italy"), DeviceGeocoder.asked);
		assertFalse("the geocoder asks the network: not on the main thread", DeviceGeocoder.onMainThread);
		Marker marker = map.getMarkers().get(0);
		assertEquals("Via Roma 10, Genova, Italy", marker.getTitle());
		assertAt(44.4075, 8.9336, marker.getPosition());
		// With a single marker, the camera is centred on the marker itself.
		assertAt(44.4075, 8.9336, map.getCameraTarget());
	}

	@Test
	public void kmlPageMarksEveryPlacemarkWithItsStyleIconAndFitsThemAll() throws Exception {
		AppsBuilderSupportMapFragment fragment = openMap("Stores", 4);
		GoogleMap map = fragment.getMap();
		Marker central = marker(map, "Central store");
		assertAt(44.4090, 8.9355, central.getPosition());
		assertEquals("<h3>Central store</h3><p>Via Roma 10. Open every day.</p>", central.getSnippet());
		assertAt(44.4130, 8.8490, marker(map, "Airport outlet").getPosition());
		// the box from the airport (west) to the north store (east), the kiosk (north) to the central store (south)
		assertAt((44.4090 + 44.4170) / 2, (8.8490 + 8.9480) / 2, map.getCameraTarget());
		MarkerData[] data = fragment.markerInfo;
		String[] icons = new String[data.length];
		for (int i = 0; i < data.length; i++) icons[i] = data[i].getIconUrl();
		// Built from the stub backend's URL, so the expected icon URLs follow whatever address the
		// backend runs on.
		String files = backend.url() + "/files/icons/";
		// One entry per marker, in markerInfo order. Two placemarks share one style icon, and the
		// fourth has no icon URL.
		assertArrayEquals(new String[] {files + "pin-blue.png", files + "pin-blue.png", files + "pin-green.png", null}, icons);
	}

	@Test
	public void feedPageMarksTheFeedsPlaces() throws Exception {
		GoogleMap map = openMap("Market", 3).getMap();
		assertAt(44.4056, 8.9463, marker(map, "Harbour market").getPosition());
		assertAt(44.4072, 8.9340, marker(map, "Old town stall").getPosition());
		assertEquals("Sundays in the park on the hill.", marker(map, "Hill park kiosk").getSnippet());
	}

	@Test
	public void infoWindowTapOpensTheMarkersDescription() throws Exception {
		// The same page as the KML test, so the North store marker is among its four.
		AppsBuilderSupportMapFragment fragment = openMap("Stores", 4);
		tapInfoWindow(fragment.getActivity(), marker(fragment.getMap(), "North store"));
		Activity details = next(fragment.getActivity());
		// The details activity's WebView is found by passing a null text to find.
		final WebView web = (WebView) find(details.getWindow().getDecorView(), null);
		// The description is loaded into the WebView asynchronously, so the test polls for it
		// instead of checking at once.
		waitFor("the description", new Condition() {
			public boolean holds() {
				return shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>North store</h3><p>Corso Torino 4. Closed on Mondays.</p>");
			}
		});
	}

	@Test
	public void routeOffersDetailsOrNavigatorFromTheCurrentLocation() throws Exception {
		// a device with Google Play services and a location fix
		PackageInfo services = new PackageInfo();
		// Installing a package under this name makes the package manager report Google Play
		// services as present.
		services.packageName = "com.google.android.gms";
		shadowOf(app().getPackageManager()).installPackage(services);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(44.4110);
		here.setLongitude(8.9320);
		here.setTime(System.currentTimeMillis());
		// A last known GPS fix at 44.4110, 8.9320, dated now, which becomes the route's start.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		DeviceGeocoder.answer.add(address(44.4075, 8.9336));
		AppsBuilderSupportMapFragment fragment = openMap("Office", 1);
		tapInfoWindow(fragment.getActivity(), fragment.getMap().getMarkers().get(0));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Details", choice.getListView().getAdapter().getItem(0));
		assertEquals("Navigator", choice.getListView().getAdapter().getItem(1));
		// Item 1 is Navigator, which starts the route intent rather than the details page.
		shadowOf(choice).clickOnItem(1);
		Intent route = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// saddr is the fix and daddr the geocoded marker. Doubles print without trailing zeros, so
		// 44.4110 becomes 44.411 and 8.9320 becomes 8.932.
		assertEquals("http://maps.google.com/maps?saddr=44.411,8.932&daddr=44.4075,8.9336", route.getDataString());
		// no location fix: the maps app starts from where the device is
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// The same marker and choice again, now with no last known location.
		tapInfoWindow(fragment.getActivity(), fragment.getMap().getMarkers().get(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Without a fix, only daddr is sent.
		assertEquals("http://maps.google.com/maps?daddr=44.4075,8.9336", shadowOf(app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void kmlGivesEachPlacemarkItsTextsStyleIconAndPoint() throws Exception {
		// A bare activity is enough as the parser's context; no map page is involved.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Covers &amp; entities, a CDATA section appended to the text, coordinates padded with
		// whitespace and written as longitude,latitude[,altitude], a styleUrl resolved to the
		// Style with id "a", and one pointing at no style.
		String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Doc</name>\n"
				+ "<Style id=\"a\"><IconStyle><Icon>\n<href>http://x/icon?name=a&amp;scale=2</href>\n</Icon></IconStyle></Style>\n"
				+ "<Placemark>\n<name>Bar &amp; Grill</name>\n<description>Fish &amp; chips<![CDATA[ <b>daily</b>]]></description>\n"
				+ "<styleUrl>#a</styleUrl>\n<Point>\n<coordinates>\n -0.1278,51.5074,0\n</coordinates>\n</Point>\n</Placemark>\n"
				+ "<Placemark><name>Caff&#232;</name><styleUrl>#missing</styleUrl><Point><coordinates>-74.0060,40.7128</coordinates></Point></Placemark>\n"
				+ "</Document></kml>";
		MarkerData[] markers = new SaxXmlParser(kml, activity).getMarkerData();
		assertEquals(2, markers.length);
		assertEquals("Bar & Grill", markers[0].getNome());
		assertEquals("Fish & chips <b>daily</b>", markers[0].getDescrizione());
		// The icon comes from the href of the Style that styleUrl "#a" points to, with &amp;
		// decoded.
		assertEquals("http://x/icon?name=a&scale=2", markers[0].getIconUrl());
		// Latitude is the second coordinate field and longitude the first.
		assertEquals(51.5074, markers[0].getLat(), 1e-9);
		assertEquals(-0.1278, markers[0].getLng(), 1e-9);
		// The numeric reference &#232; is decoded to è.
		assertEquals("Caff\u00e8", markers[1].getNome());
		// A placemark with no description element gives null, not an empty string.
		assertNull(markers[1].getDescrizione());
		// A styleUrl naming no defined Style gives a null icon URL.
		assertNull(markers[1].getIconUrl());
		assertEquals(40.7128, markers[1].getLat(), 1e-9);
		assertEquals(-74.0060, markers[1].getLng(), 1e-9);
		// not KML at all: no markers
		assertEquals(0, new SaxXmlParser("<kml><Placemark>", activity).getMarkerData().length);
	}
}
