/*
 * Stand-in for the legacy GCM client library's com.google.android.gcm.GCMRegistrar.
 * Registering hands back a registration id made on this device, kept in the app's preferences
 * as the library keeps it, and calls the app's own service's onRegistered.
 * sendMessage() is the one way a run or a test sends a push: it delivers a message intent with
 * the given extras to the app's own service, which calls onMessage.
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** A device of this stand-in always supports GCM. */
	public static void checkDevice(Context context) {
	}

	/** The app's own service is checked when an intent is delivered to it. */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Makes and keeps a registration id, then hands it to the app's service off the main thread. */
	public static void register(final Context context, String... senderIds) {
		final String regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
				intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
				GCMBaseIntentService.deliver(context, intent);
				return null;
			}
		}.execute();
	}

	/**
	 * Does nothing; the library's onDestroy unregisters the retry receiver it registered.
	 */
	public static void onDestroy(Context context) {
	}

	/** Delivers a push message with these extras to the app's own service, on the calling thread. */
	public static boolean sendMessage(Context context, Bundle extras) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_MESSAGE);
		intent.putExtras(extras);
		return GCMBaseIntentService.deliver(context, intent);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
