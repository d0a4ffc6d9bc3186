// Stand-in for Radius Networks' Region: the beacons with a given uuid, major and minor (null: any).
package com.radiusnetworks.ibeacon;

import java.util.Locale;

/**
 * A beacon matches when each non-null uuid, major and minor equals its own; equality uses uniqueId
 * alone.
 */
public class Region {

	private final String uniqueId;
	private final String proximityUuid;
	private final Integer major;
	private final Integer minor;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid != null ? proximityUuid.toLowerCase(Locale.US) : null;
		this.major = major;
		this.minor = minor;
	}

	public boolean matchesIBeacon(IBeacon iBeacon) {
		return (proximityUuid == null || proximityUuid.equals(iBeacon.getProximityUuid()))
				&& (major == null || major.intValue() == iBeacon.getMajor())
				&& (minor == null || minor.intValue() == iBeacon.getMinor());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Region && ((Region) other).uniqueId.equals(uniqueId);
	}

	@Override
	public int hashCode() {
		return uniqueId.hashCode();
	}
}
