// Stand-in for Urban Airship's BaseIntentReceiver: turns the push broadcasts (channel updated, push
// received, notification opened or dismissed) into calls of its abstract methods.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Routes each push broadcast by action: a channel update succeeds only with a channel id and no
 * error; a push with a notification id goes to onPushReceived, else onBackgroundPushReceived; an
 * open whose handler returns false starts the launch activity, unless it came from a background
 * button.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushManager.ACTION_CHANNEL_UPDATED.equals(action)) {
			String channelId = intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID);
			if (intent.hasExtra(PushManager.EXTRA_ERROR) || channelId == null) {
				onChannelRegistrationFailed(context);
			} else {
				onChannelRegistrationSucceeded(context, channelId);
			}
			return;
		}

		Bundle pushBundle = intent.getBundleExtra(PushManager.EXTRA_PUSH_BUNDLE);
		PushMessage message = new PushMessage(pushBundle != null ? pushBundle : new Bundle());
		int notificationId = intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, -1);

		if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			if (intent.hasExtra(PushManager.EXTRA_NOTIFICATION_ID)) {
				onPushReceived(context, message, notificationId);
			} else {
				onBackgroundPushReceived(context, message);
			}
		} else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			boolean launched;
			if (intent.hasExtra(PushManager.EXTRA_NOTIFICATION_BUTTON_ID)) {
				boolean isForeground = intent.getBooleanExtra(PushManager.EXTRA_NOTIFICATION_BUTTON_FOREGROUND, true);
				launched = onNotificationActionOpened(context, message, notificationId,
						intent.getStringExtra(PushManager.EXTRA_NOTIFICATION_BUTTON_ID), isForeground);
				launched = launched || !isForeground;
			} else {
				launched = onNotificationOpened(context, message, notificationId);
			}
			if (!launched) {
				// Nothing else opened a screen: bring the application up, as Urban Airship does
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				if (launchIntent != null) {
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(launchIntent);
				}
			}
		} else if (PushManager.ACTION_NOTIFICATION_DISMISSED.equals(action)) {
			onNotificationDismissed(context, message, notificationId);
		}
	}

	protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

	protected abstract void onChannelRegistrationFailed(Context context);

	protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

	protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

	protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

	protected abstract boolean onNotificationActionOpened(Context context, PushMessage message,
			int notificationId, String buttonId, boolean isForeground);

	protected abstract void onNotificationDismissed(Context context, PushMessage message, int notificationId);
}
