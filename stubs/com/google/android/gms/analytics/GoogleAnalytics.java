/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics.
 * Accepts the app's calls and hands out Trackers; keeps nothing beyond the process and never
 * touches the network.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {

	private static final String TAG = "GoogleAnalytics";
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** A tracker configured by an XML resource of the app. */
	public Tracker newTracker(int configResId) {
		// Ignores the resource; the library loads tracker settings from it.
		return new Tracker("config#" + configResId);
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void reportActivityStart(Activity activity) {
		Log.d(TAG, "activity start: " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		Log.d(TAG, "activity stop: " + activity.getClass().getSimpleName());
	}
}
