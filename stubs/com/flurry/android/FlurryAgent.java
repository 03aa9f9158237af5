/*
 * Stand-in for the Flurry Analytics SDK's com.flurry.android.FlurryAgent: accepts the app's
 * calls and, when logging is on, logs them; keeps nothing and never touches the network.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static boolean logEnabled = true;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		log("init " + apiKey);
	}

	/**
	 * Only logs, unlike Flurry, which starts a reported session.
	 */
	public static void onStartSession(Context context, String apiKey) {
		log("session start " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		log("session end " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		log("page view");
	}

	private static void log(String message) {
		if (logEnabled) {
			Log.d(TAG, message);
		}
	}
}
