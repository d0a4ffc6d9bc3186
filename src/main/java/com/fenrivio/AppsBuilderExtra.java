/*
 * Estimates how far GPS fix time is from the device clock by starting location updates. With
 * Google Play Services, it creates and connects a LocationClient kept in an application-wide
 * static field, and its connection callbacks toggle isConnected. Otherwise it registers directly
 * with LocationManager for network updates, and for GPS updates if the app allows it, then drops
 * them after 30 seconds. GPS fixes write the offset into the static gpsTimeDifference.
 */
package com.fenrivio;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;

import java.util.List;

public class AppsBuilderExtra implements LocationListener, ConnectionCallbacks, OnConnectionFailedListener {
	private Activity activity;
	private AppsBuilderApplication.OnABAuthListener authCallback;

	/**
	 * GPS fix time minus device time, in milliseconds; a fix stamped 1000 while the clock reads
	 * 1500 gives -500.
	 */
	public static long gpsTimeDifference;

	public static void setGpsTimeDifference(long gpsTimeDifference) {
		AppsBuilderExtra.gpsTimeDifference = gpsTimeDifference;
	}

	private boolean isConnected = false;
	public boolean facebookSessionStarted = false;

	// Constructor
	public AppsBuilderExtra() {
	}

	public void initUserLocationRetrieve(Context context, AppsBuilderApplication app) {
		// Check if Google Play Services is installed and available
		if (Utilities.servicesConnected(context)) {

			// User has Google Play Services available
			setUserLocationRetrieve(context);

		} else {

			// User has no Google Play Services available,
			// we try with the old way

			LocationManager _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			try {

				// Only providers enabled at this moment are considered, so one enabled later is
				// never registered.
				List<String> providers = _locationManager.getProviders(true);
				if (providers.contains("network")) {
					// A 300 ms minimum interval with zero minimum distance delivers fixes even
					// when the device isn't moving.
					_locationManager.requestLocationUpdates("network", 300, 0, this);
				}
				if (app.getGpsEnabled() && providers.contains("gps")) {
					_locationManager.requestLocationUpdates("gps", 300, 0, this);
				}

				// 30 seconds limit on location updates
				final LocationManager lm = _locationManager;
				// Sleeping on a separate thread keeps the caller unblocked; one removeUpdates call
				// unregisters this listener from both providers.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000 * 30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (lm != null)
							lm.removeUpdates(AppsBuilderExtra.this);
					}
				}).start();

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// This reflects only the client connection, not whether any fix has arrived.
		isConnected = true;
	}

	@Override
	public void onDisconnected() {
		isConnected = false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Network fixes are skipped, so only GPS timestamps set the offset.
		if (location.getProvider().equalsIgnoreCase("gps")) {
			setGpsTimeDifference(location.getTime() - System.currentTimeMillis());
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void setUserLocationRetrieve(Context context) {
		// Replaces any earlier client held in the static field; this object receives both the
		// connection and failure callbacks.
		AppsBuilderApplication.mLocationClient = new LocationClient(context, this, this);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
