/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil:
 * the error dialog for a ConnectionResult that has no resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setTitle("Google Play services")
				.setMessage("Google Play services could not connect (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
