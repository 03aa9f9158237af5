/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging.
 * register() hands back a registration id made on this device (the same one for the whole
 * process); send() accepts an upstream message and, with no GCM connection here, drops it.
 * Nothing touches the network.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class GoogleCloudMessaging {

	private static final String TAG = "GoogleCloudMessaging";
	private static GoogleCloudMessaging instance;
	private String registrationId;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * No IOException here; the library throws one on network failure.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		if (registrationId == null) {
			registrationId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
		}
		return registrationId;
	}

	public void send(String to, String msgId, Bundle data) throws IOException {
		Log.d(TAG, "upstream message " + msgId + " to " + to + " dropped: no GCM connection");
	}
}
