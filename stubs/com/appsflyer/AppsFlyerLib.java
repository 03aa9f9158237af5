/*
 * Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib: accepts the key and the install
 * tracking call; keeps nothing beyond the process and never touches the network.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public final class AppsFlyerLib {

	private static final String TAG = "AppsFlyerLib";
	private static String appsFlyerKey;

	private AppsFlyerLib() {
	}

	public static void setAppsFlyerKey(String key) {
		appsFlyerKey = key;
	}

	public static void sendTracking(Context context) {
		Log.d(TAG, "tracking of " + context.getPackageName() + " accepted for key " + appsFlyerKey);
	}
}
