// Stand-in for Google Maps' LatLngBounds: the box between a south-west and a north-east corner.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** The middle of the box (across the 180th meridian when the box wraps over it). */
	public LatLng getCenter() {
		double latitude = (southwest.latitude + northeast.latitude) / 2.0;
		double east = northeast.longitude;
		double west = southwest.longitude;
		if (west > east) {
			east += 360.0;
		}
		return new LatLng(latitude, (west + east) / 2.0);
	}
}
