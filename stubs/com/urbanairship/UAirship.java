// Stand-in for Urban Airship's UAirship: the one instance holding the push manager.
package com.urbanairship;

import com.urbanairship.push.PushManager;

public class UAirship {

	private static final UAirship sharedAirship = new UAirship();

	private final PushManager pushManager = new PushManager();

	public static UAirship shared() {
		// No takeOff needed here, unlike Urban Airship.
		return sharedAirship;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
