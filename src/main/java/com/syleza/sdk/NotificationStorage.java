package com.syleza.sdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the push messages sent by QG, oldest first, in the SDK's shared preferences.
 */
public class NotificationStorage {
    private static final String LOG_TAG = NotificationStorage.class.getSimpleName();
    private static final String NOTIFICATIONS = "notifications";

    /**
     * Appends a QG push message to the stored ones.
     *
     * @param context context of the caller
     * @param message the message as received
     */
    protected static synchronized void storeNotification(Context context, JSONObject message) {
        // Reads, appends and writes back the whole array. Both methods lock the class, so two
        // concurrent stores cannot each read the old array and lose one of the messages.
        JSONArray notifications = getStoredNotification(context);
        notifications.put(message);
        Utility.setPreference(NOTIFICATIONS, notifications.toString(), context);
    }

    /**
     * gives all notifications stored by QG
     *
     * @param context context of the caller
     * @return stored messages, an empty array when there are none
     */
    protected static synchronized JSONArray getStoredNotification(Context context) {
        // With nothing stored yet, the "[]" default yields an empty array. An unreadable value is
        // logged and treated as empty, so the next store replaces it.
        String stored = Utility.getSharedPreferences(context).getString(NOTIFICATIONS, "[]");
        try {
            return new JSONArray(stored);
        } catch (JSONException e) {
            Utility.log(LoggingBehavior.DEVELOPER_ERRORS, LOG_TAG, "Error in reading notifications %s", e);
            return new JSONArray();
        }
    }
}
