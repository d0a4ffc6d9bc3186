// Stand-in for Urban Airship's PushMessage: a push's bundle and its alert text.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	private final Bundle pushBundle;

	public PushMessage(Bundle pushBundle) {
		this.pushBundle = pushBundle;
	}

	public String getAlert() {
		return pushBundle.getString(EXTRA_ALERT);
	}

	@Override
	public String toString() {
		return pushBundle.toString();
	}
}
