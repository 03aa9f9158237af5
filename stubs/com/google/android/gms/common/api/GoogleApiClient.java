/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient.
 * connect() connects when the app has a chosen account that is the local profile's
 * (standin.SocialProfile) e-mail; otherwise it reports SIGN_IN_REQUIRED, whose resolution
 * (ConnectionResult.startResolutionForResult) picks the profile's account, or cancels when there
 * is no profile. The chosen account is kept in the app's preferences, as Play services keeps an
 * app's default account. Callbacks run on the main thread, as the real client's do.
 */
package com.google.android.gms.common.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import standin.SocialProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	private static final String ACCOUNT_PREFERENCES = "com.google.android.gms.standin.Account";
	private static final String KEY_ACCOUNT = "account";

	private final Context context;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connecting;
	private boolean connected;

	/**
	 * This stub never calls onConnectionSuspended; the real client calls it when its service
	 * connection drops.
	 */
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private GoogleApiClient(Builder builder) {
		context = builder.context.getApplicationContext();
		connectionCallbacks = builder.connectionCallbacks;
		failedListeners = builder.failedListeners;
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				JSONObject profile = SocialProfile.load();
				String account = getAccountName(context);
				if (profile != null && account != null && account.equals(profile.optString("email"))) {
					connected = true;
					for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
						callbacks.onConnected(null);
					}
				} else {
					for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
						listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
					}
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public Context getContext() {
		return context;
	}

	/** The account the app's user chose, or null: the stand-in's store of it. */
	public static String getAccountName(Context context) {
		return context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ACCOUNT, null);
	}

	/** Keeps the chosen account; null forgets it. */
	public static void setAccountName(Context context, String account) {
		context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(KEY_ACCOUNT, account).commit();
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		/** The stand-in serves Plus only. */
		public Builder addApi(Api api) {
			return this;
		}

		/** The local profile grants every scope. */
		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
