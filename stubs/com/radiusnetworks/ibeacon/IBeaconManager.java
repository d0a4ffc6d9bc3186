// Stand-in for Radius Networks' IBeaconManager: no Bluetooth scanning; binding connects at once,
// and the beacons handed to report() (the device's sightings, played by tests) go to the range
// notifier for every ranged region that matches them.
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IBeaconManager {

	private static IBeaconManager client;

	private final List<IBeaconConsumer> consumers = new ArrayList<IBeaconConsumer>();
	private final List<Region> rangedRegions = new ArrayList<Region>();
	private RangeNotifier rangeNotifier;
	private boolean backgroundMode;
	private long foregroundScanPeriod = 1100L;

	private IBeaconManager() {
	}

	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (client == null) {
			client = new IBeaconManager();
		}
		return client;
	}

	public synchronized void bind(IBeaconConsumer consumer) {
		if (!consumers.contains(consumer)) {
			consumers.add(consumer);
		}
		consumer.onIBeaconServiceConnect();
	}

	public synchronized void unBind(IBeaconConsumer consumer) {
		consumers.remove(consumer);
		if (consumers.isEmpty()) {
			rangedRegions.clear();
		}
	}

	public synchronized boolean isBound(IBeaconConsumer consumer) {
		return consumers.contains(consumer);
	}

	public synchronized boolean setBackgroundMode(IBeaconConsumer consumer, boolean backgroundMode) {
		this.backgroundMode = backgroundMode;
		return true;
	}

	public synchronized void setForegroundScanPeriod(long period) {
		foregroundScanPeriod = period;
	}

	public synchronized void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
		if (!rangedRegions.contains(region)) {
			rangedRegions.add(region);
		}
	}

	public synchronized Collection<Region> getRangedRegions() {
		return new ArrayList<Region>(rangedRegions);
	}

	/** Hands the beacons just seen to the range notifier, once per ranged region, those of the region only. */
	public void report(Collection<IBeacon> iBeacons) {
		RangeNotifier notifier;
		List<Region> regions;
		synchronized (this) {
			notifier = rangeNotifier;
			regions = new ArrayList<Region>(rangedRegions);
		}
		if (notifier == null) {
			return;
		}
		for (Region region : regions) {
			List<IBeacon> inRegion = new ArrayList<IBeacon>();
			for (IBeacon iBeacon : iBeacons) {
				if (region.matchesIBeacon(iBeacon)) {
					inRegion.add(iBeacon);
				}
			}
			notifier.didRangeBeaconsInRegion(inRegion, region);
		}
	}
}
