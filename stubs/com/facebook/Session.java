/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.Session.
 * Opening signs in the local profile of standin.SocialProfile (no Facebook login UI): with a
 * profile the session becomes OPENED with the profile's access token, which grants every
 * permission asked for; without one it becomes CLOSED_LOGIN_FAILED and its callbacks get a
 * FacebookException.
 * As the real SDK, it keeps the token in the app's preferences, so a later session opens from it
 * without the login UI until closeAndClearTokenInformation. Callbacks run on the main thread.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import standin.SocialProfile;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class Session {

	private static final String TOKEN_CACHE = "com.facebook.standin.TokenCache";
	private static final String KEY_TOKEN = "token";

	private static Session activeSession;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context context) {
		this.context = context.getApplicationContext();
		accessToken = tokenCache().getString(KEY_TOKEN, null);
		state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Makes a new active session and opens it when a token is cached or login UI is allowed;
	 * returns null otherwise, as the real SDK does.
	 */
	public static Session openActiveSession(Context context, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(context);
		if (session.state != SessionState.CREATED_TOKEN_LOADED && !allowLoginUI) {
			return null;
		}
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	private void open(StatusCallback callback) {
		addCallback(callback);
		setState(SessionState.OPENING, null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject profile = SocialProfile.load();
				String token = profile == null ? null : profile.optString("access_token", null);
				// A cached token that is not the profile's fails the login and clears the cache;
				// the SDK opens from a cached token without checking it.
				if (token == null || (accessToken != null && !accessToken.equals(token))) {
					accessToken = null;
					tokenCache().edit().clear().commit();
					setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt failed: no profile to sign in"));
				} else {
					accessToken = token;
					tokenCache().edit().putString(KEY_TOKEN, token).commit();
					setState(SessionState.OPENED, null);
				}
			}
		});
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final String getAccessToken() {
		return isOpened() ? accessToken : null;
	}

	public final void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public final void closeAndClearTokenInformation() {
		tokenCache().edit().clear().commit();
		accessToken = null;
		setState(SessionState.CLOSED, null);
	}

	/** The profile grants whatever is asked: the session reports OPENED_TOKEN_UPDATED. */
	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException(
					"Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}

	private SharedPreferences tokenCache() {
		return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
	}

	public static final class NewPermissionsRequest {
		/** Takes the app's support Fragment, which extends the framework's. */
		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
		}

		/**
		 * Ignored here; the SDK applies the audience to the permissions it asks for.
		 */
		public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}
	}
}
