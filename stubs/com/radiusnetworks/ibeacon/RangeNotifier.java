// Stand-in for Radius Networks' RangeNotifier: receives the beacons seen in a ranged region.
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
	void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
