/*
 * Receives push and channel registration callbacks from the Urban Airship library. Only the
 * registration-success callback does more than log. It sets the push alias to the value
 * AppsBuilderApplication.getAppsBuilderId returns for the context, and it records the channel id
 * through Utilities.setServiceEvent under the "urbanairship" key. The other callbacks only write
 * to the log.
 */
package com.fenrivio;

import android.content.Context;
import android.util.Log;

import com.urbanairship.UAirship;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

/**
 * Handles push notification and registration events.
 */
public class UrbanAirshipIntentReceiver extends BaseIntentReceiver {
	
	private static final String TAG = "XXX";
	
	@Override
	protected void onChannelRegistrationSucceeded(Context context,
			String channelId) {
		Log.i(TAG, "Channel registration updated. Channel Id:" + channelId + ".");		
		// This runs on each successful registration callback, so the alias is set again every time
		// one arrives.
		UAirship.shared().getPushManager().setAlias(AppsBuilderApplication.getAppsBuilderId(context));
		Utilities.setServiceEvent(context, "urbanairship", channelId);
		Log.i(TAG, "CHANNEL URBAN ID: "+channelId);
	}
	
	@Override
	protected void onChannelRegistrationFailed(Context context) {
		Log.i(TAG, "Channel registration failed.");
	}
	
	@Override
	protected void onPushReceived(Context context, PushMessage message, int notificationId) {
		Log.i(TAG, "Received push notification. Alert: "
				+ message.getAlert() + ". Notification ID: " + notificationId);
	}
	
	@Override
	protected void onBackgroundPushReceived(Context context, PushMessage message) {
		Log.i(TAG, "Received background push message: " + message);
	}
	
	@Override
	protected boolean onNotificationOpened(Context context, PushMessage message, int notificationId) {
		Log.i(TAG, "User clicked notification. Alert: " + message.getAlert());
		// Returning false reports that this method launched nothing, so the base receiver's
		// default open handling applies.
		return false;
	}
	
	@Override
	protected boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground) {
		Log.i(TAG, "User clicked notification button. Button ID: " + buttonId
				+ " Alert: " + message.getAlert());
		// False here likewise leaves the button action to the base receiver's default handling.
		return false;
	}

	@Override
	protected void onNotificationDismissed(Context context, PushMessage message, int notificationId) {
		Log.i(TAG,"Notification dismissed. Alert: " + message.getAlert() + ". Notification ID: " + notificationId);
	}
	
}
