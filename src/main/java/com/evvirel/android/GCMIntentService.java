/*
 * Handles Google Cloud Messaging callbacks for the app. On registration it stores the registration
 * id in the application object and in the "ELDPrefsFile" preferences, then registers it with the
 * server together with the customer name and id. On each message it parses the JSON found under
 * the "price" extra into a notification and adds it to the application. It shows a system
 * notification when the message text is non-empty, then rebroadcasts the raw JSON inside the app's
 * own package. Both callbacks cast the supplied context to EvvirelApplication, so they throw
 * ClassCastException if handed any other context.
 */
package com.evvirel.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;

import com.evvirel.activities.EvvirelProductListingActivity;
import com.evvirel.activities.EvvirelViewNotificationsActivity;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelNotification;
import com.evvirel.util.EvvirelUtilities;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	private final static String TAG = "GCMIntentService";
	private EvvirelApplication application = null;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	// register the device
	@Override
	protected void onRegistered(Context context, String registration_id) {
		EvvirelApplication app = (EvvirelApplication) context;

		// Kept in memory first, so the id is available even if the preference write below throws.
		app.setGCMRegId(registration_id);
		try {
			SharedPreferences settings = getSharedPreferences("ELDPrefsFile",
					MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("gcmRegId", registration_id);
			// commit writes to disk synchronously on the service's worker thread.
			editor.commit();
		} catch (Exception e) {

		}

		GCMServerUtilities.register(context, app.getEldCustName(),
				app.getEldCustId(), registration_id); // final step. register
														// the device with the
														// server.
	}

	// unregister from GCM
	@Override
	protected void onUnregistered(Context context, String registration_id) {
	}

	// handle notifications
	@Override
	protected void onMessage(Context context, Intent intent) {

		// the notification JSON is pushed to the app by GCM under the "price" key
		String rawNotificationJSON = intent.getExtras().getString("price");
		// A message without a "price" extra is ignored completely: nothing is stored, shown or
		// broadcast.
		if (rawNotificationJSON != null) {
			EvvirelNotification notif = EvvirelUtilities
					.createNotification(rawNotificationJSON);
			EvvirelApplication app = (EvvirelApplication) context;

			// Stored before the broadcast, so anything that reads the application's notifications
			// in response to it already finds this one.
			app.addNotification(notif);
			// With an empty message the notification is still stored and broadcast, but nothing
			// appears in the status bar.
			if (!notif.getMessage().isEmpty()) {
				generateCompatNotification(context, notif);
			}

			broadCastMessage(context, rawNotificationJSON);
		}
	}

	public void broadCastMessage(Context context, String message) {
		Intent i = new Intent("com.evvirel.android.GCM_MESSAGE");
		// Setting the package limits delivery to receivers inside this app; the raw JSON travels
		// in the "message" extra.
		i.setPackage(context.getPackageName());
		i.putExtra("message", message);
		context.sendBroadcast(i);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	private static void generateCompatNotification(Context context,
			EvvirelNotification giftNotification) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentTitle("EvviRel");
		// The message is parsed as HTML, so markup in it renders as styled text rather than
		// literal tags.
		mBuilder.setContentText(Html.fromHtml(giftNotification.getMessage()));

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		Intent notificationIntent;

		// Type "freelove" opens the product listing with fixed extras (21, 21, 5 and the
		// from-notification flag); any other type opens the notifications screen.
		if (giftNotification.getType().equals("freelove")) {
			notificationIntent = new Intent(context,
					EvvirelProductListingActivity.class);
			notificationIntent.putExtra("freeLoveId", 21);
			notificationIntent.putExtra("id", 21);
			notificationIntent.putExtra("pos", 5);
			notificationIntent.putExtra("isFromNotification", true);
			// Adds the activity's declared parent activities, so Back from the opened screen goes
			// through them instead of leaving the app.
			stackBuilder.addParentStack(EvvirelProductListingActivity.class);
		} else {
			notificationIntent = new Intent(context,
					EvvirelViewNotificationsActivity.class);
			stackBuilder.addParentStack(EvvirelViewNotificationsActivity.class);
		}

		stackBuilder.addNextIntent(notificationIntent);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle("Evvirel")
				.setSummaryText("Notification Summary")
				.bigText(Html.fromHtml(giftNotification.getMessage()));

		mBuilder.setStyle(bigTextStyle);

		// The request code is always 0, so an existing pending intent is reused and
		// FLAG_UPDATE_CURRENT replaces its extras with this one's.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is always 0, so each new message replaces the previous notification
		// instead of stacking.
		mNotificationManager.notify(0, notification);
	}
}
