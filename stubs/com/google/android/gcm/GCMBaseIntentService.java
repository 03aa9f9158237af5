/*
 * Stand-in for the legacy GCM client library's com.google.android.gcm.GCMBaseIntentService.
 * The app's own service (its GCMIntentService) extends it; this stand-in hands it the intents that
 * GCM would deliver: a registration result calls onRegistered, a message calls onMessage.
 * Delivery needs no Google servers: deliver() below plays GCM's part on this machine.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_SPECIAL_MESSAGE = "message_type";
	static final String VALUE_DELETED_MESSAGES = "deleted_messages";
	static final String EXTRA_TOTAL_DELETED = "total_deleted";

	private static final String TAG = "GCMBaseIntentService";

	/**
	 * The sender ids are ignored here; the library keeps them for its registration retries.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (error != null) {
				onError(context, error);
			} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
				onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
			} else {
				onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			}
		} else if (ACTION_MESSAGE.equals(intent.getAction())) {
			if (VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(EXTRA_SPECIAL_MESSAGE))) {
				onDeletedMessages(context, intent.getIntExtra(EXTRA_TOTAL_DELETED, 0));
			} else {
				onMessage(context, intent);
			}
		}
	}

	/**
	 * Plays GCM's part: hands the intent, on the calling thread, to the app's own service
	 * (package name + ".GCMIntentService", as the library's default) when the manifest registers it.
	 * Returns false when no such service is registered.
	 */
	public static boolean deliver(Context context, Intent intent) {
		Context app = context.getApplicationContext();
		intent.setClassName(app.getPackageName(), app.getPackageName() + ".GCMIntentService");
		if (app.getPackageManager().resolveService(intent, 0) == null) {
			Log.e(TAG, "no service registered for " + intent.getComponent().getClassName());
			return false;
		}
		try {
			GCMBaseIntentService service = (GCMBaseIntentService) Class.forName(
					intent.getComponent().getClassName()).newInstance();
			service.attachBaseContext(app);
			// Runs on the caller's thread and skips onCreate, unlike a started IntentService,
			// whose work runs on its own worker thread.
			service.onHandleIntent(intent);
			return true;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
