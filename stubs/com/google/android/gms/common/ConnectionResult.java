/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult.
 * Its one resolution is the account pick of sign-in: startResolutionForResult chooses the local
 * profile's (standin.SocialProfile) account for the app and hands the activity RESULT_OK, or
 * RESULT_CANCELED when there is no profile, through onActivityResult on the main thread, as the
 * real account picker's result arrives.
 */
package com.google.android.gms.common;

import java.lang.reflect.Method;

import org.json.JSONObject;

import standin.SocialProfile;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class ConnectionResult {

	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		// Only SIGN_IN_REQUIRED has a resolution here; the library's answer depends on a pending
		// intent.
		return errorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(final Activity activity, final int requestCode)
			throws IntentSender.SendIntentException {
		if (!hasResolution()) {
			return;
		}
		JSONObject profile = SocialProfile.load();
		final int resultCode;
		if (profile != null && profile.optString("email", null) != null) {
			GoogleApiClient.setAccountName(activity, profile.optString("email"));
			resultCode = Activity.RESULT_OK;
		} else {
			resultCode = Activity.RESULT_CANCELED;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class,
							Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(activity, requestCode, resultCode, null);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
