/*
 * Forwards each incoming GCM broadcast to GCMIntentService in this package through
 * startWakefulService, which holds a wake lock while the service starts.
 */
package com.fenrivio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// GCMIntentService handles the message and then releases the wake lock
		ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
	}
}
