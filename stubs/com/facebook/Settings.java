/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.Settings.
 * publishInstallAsync accepts the install report and keeps nothing; it never touches the network.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {

	private static final String TAG = "Settings";

	private Settings() {
	}

	public static void publishInstallAsync(Context context, String applicationId) {
		Log.d(TAG, "install of app " + applicationId + " accepted");
	}
}
