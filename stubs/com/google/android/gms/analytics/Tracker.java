/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.Tracker: accepts hits and
 * only logs them; nothing is kept or sent.
 */
package com.google.android.gms.analytics;

import java.util.Map;

import android.util.Log;

public class Tracker {

	private static final String TAG = "Tracker";
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Log.d(TAG, trackingId + " hit " + params);
	}
}
