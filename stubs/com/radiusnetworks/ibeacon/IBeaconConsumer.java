// Stand-in for Radius Networks' IBeaconConsumer: what binds to the IBeaconManager (a Service or
// Activity) and hears when the beacon service is ready.
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface IBeaconConsumer {
	void onIBeaconServiceConnect();

	Context getApplicationContext();

	void unbindService(ServiceConnection connection);

	boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
