// Stand-in for Facebook SDK 3's Session: a plain sign-in with no Facebook server. A login gives
// the session the token set beforehand with setPendingToken (the account that signs in; tests set
// it) and fails without one. As in the SDK, the token of an opened session is cached in
// SharedPreferences and a new session loads it (CREATED_TOKEN_LOADED), opening without a login.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Session implements Serializable {

	private static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
	private static final String TOKEN_KEY = "com.facebook.TokenCachingStrategy.Token";
	private static final String SESSION_BUNDLE_SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";

	private static Session activeSession;
	private static String pendingToken;

	private transient Context context;
	private transient List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final String applicationId;
	private SessionState state;
	private String accessToken;

	private Session(Context context, String applicationId) {
		this.context = context.getApplicationContext();
		this.applicationId = applicationId;
		accessToken = tokenCache().getString(TOKEN_KEY, null);
		state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	/** Sets the token the next logins receive (null: logins fail). Used by tests to play the user's account. */
	public static void setPendingToken(String token) {
		pendingToken = token;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		Session session = (Session) bundle.getSerializable(SESSION_BUNDLE_SAVE_KEY);
		if (session != null) {
			session.context = context.getApplicationContext();
			session.callbacks = new ArrayList<StatusCallback>();
			if (callback != null) {
				session.callbacks.add(callback);
			}
		}
		return session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Builder(activity).build();
		if (session.getState() == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
			setActiveSession(session);
			session.openForRead(new OpenRequest(activity).setCallback(callback));
			return session;
		}
		return null;
	}

	public void openForRead(OpenRequest openRequest) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException(
					"Session: an attempt was made to open a session that has already been opened or closed.");
		}
		if (openRequest.callback != null && !callbacks.contains(openRequest.callback)) {
			callbacks.add(openRequest.callback);
		}
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			changeState(SessionState.OPENED, null);
		} else if (pendingToken != null) {
			accessToken = pendingToken;
			tokenCache().edit().putString(TOKEN_KEY, accessToken).commit();
			changeState(SessionState.OPENED, null);
		} else {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed."));
		}
	}

	/** The stand-in starts no login activity, so no activity result is its own. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		tokenCache().edit().remove(TOKEN_KEY).commit();
		accessToken = null;
		if (!isClosed()) {
			changeState(SessionState.CLOSED, null);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	private SharedPreferences tokenCache() {
		return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
	}

	private void changeState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId);
		}
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		/** The activity would show the login screen; the stand-in has none to show. */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}
	}
}
