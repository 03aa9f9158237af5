package com.syleza.sdk;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background work of the SDK: sends the user details after a user id is generated, and receives
 * GCM push messages, keeping those sent by QG.
 */
public class GcmNotificationIntentService extends IntentService {
    private static final String LOG_TAG = GcmNotificationIntentService.class.getSimpleName();
    /**
     * Action Utility.sendUserDetailsInBackground starts this service with, trailing space included.
     */
    protected static final String ACTION_FIRST_BOOT = "get_first_boot_data ";
    /**
     * GCM data key carrying the push message as JSON.
     */
    protected static final String MESSAGE = "message";

    public GcmNotificationIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        QG qg = QG.getInstance(getApplicationContext());
        // The process may have been started for this intent alone, so the ids come from preferences.
        qg.initialize();
        // The user-details action ends here and never reads a push message.
        if (ACTION_FIRST_BOOT.equals(intent.getAction())) {
            qg.logDataPoint(Utility.USER_DETAILS, Utility.getUserDetails(this));
            return;
        }

        String message = intent.getStringExtra(MESSAGE);
        // Messages from other senders are left to the app's own GCM handling.
        if (message == null || !QG.isQGMessage(message)) {
            return;
        }
        try {
            JSONObject notification = new JSONObject(message);
            // -1 when the message has no notificationId. The notification is still stored and
            // logged with -1.
            long notificationId = notification.optLong("notificationId", -1);
            NotificationStorage.storeNotification(this, notification);
            qg.setNotificationAndTime(QG.LAST_NOTIFICATION_ID, notificationId, QG.LAST_NOTIFICATION_TIME);
            qg.logEvent("notification_received", new JSONObject().put("notificationId", notificationId));
        } catch (JSONException e) {
            // A message that is not valid JSON is only logged. Nothing is stored and no receipt is
            // logged.
            Utility.log(LoggingBehavior.DEVELOPER_ERRORS, LOG_TAG, "Error in reading notification %s", e);
        }
    }
}
