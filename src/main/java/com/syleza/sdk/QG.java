package com.syleza.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QG SyleZa analytics SDK.
 */
public class QG {
    /**
     * Log tag which is Name of this Class
     */
    private static String LOG_TAG = QG.class.getSimpleName();
    /**
     * App Settings logging tag.
     */
    public static final String SETTINGS_LOG_TAG = "Settings";
    /**
     * Events logging tag.
     */
    public static final String EVENTS_LOG_TAG = "Events";
    /**
     * Key of the persisted count of failed uploads. incrErrorCount raises it and sendGCMIdToServer
     * reports it with the GCM id.
     */
    private static final String ERROR_COUNT = "errors";
    /**
     * This is the only instance of QG from which objects
     * of this class is created
     */
    private static QG qg;
    protected static final String APP_ID = "appId";
    protected static final String SENDER_ID = "senderId";
    protected static final String USER_ID = "userId";
    protected static final String TRACK_EMAIL = "trackEmail";
    protected static final String TRACK_LOCATION = "trackLocation";
    protected static final String TRACK_INSTALLED_APPS = "trackInstalledApps";
    protected static final String LAST_NOTIFICATION_ID = "lastNotificationId";
    protected static final String LAST_NOTIFICATION_TIME = "lastNotificationTime";
    protected static final String LAST_CLICK_NOTIFICATION_ID = "lastClickNotificationId";
    protected static final String LAST_CLICK_NOTIFICATION_TIME = "lastClickNotificationTime";
    protected static final String ATTRIBUTION_WINDOW = "attributionWindow";
    protected static final String CLICK_ATTRIBUTION_WINDOW = "clickAttributionWindow";
    protected static final String APP_SECRET = "appSecret";
    protected static final long DEFAULT_ATTRIBUTION_WINDOW = 3600; // seconds in 1 hour
    protected static final long DEFAULT_CLICK_ATTRIBUTION_WINDOW = 86400; // seconds in 1 day
    /**
     * Message ids for upstream CCS sends. It is atomic so background tasks running at the same
     * time each get a distinct id.
     */
    protected static AtomicInteger msgId = new AtomicInteger();
    private final Context context;

    /**
     * These static fields are filled by initialize and read by logDataPoint. A data point sent
     * before initialize carries whatever values they hold then.
     */
    private static String senderId;
    private static String appId;
    private static Long userId;

    /**
     * Instantiates a new QG object with context of activity which calls it
     *
     * @param context context of activity which calls it
     */
    private QG(Context context) {
        this.context = context;
    }

    /**
     * gives object of quantum graph
     *
     * @param context context of activity which calls it
     * @return object of QG class
     */
    public static QG getInstance(Context context) {
        // Created on first call, and the first caller's context is kept for every later caller.
        if (qg == null) {
            qg = new QG(context);
        }
        return qg;
    }

    /**
     * checks whether the message is deliver by SyleZa server
     *
     * @param message notification message to be checked
     * @return true if the message source is QG
     */
    public static boolean isQGMessage(String message) {
        boolean isQG = false;
        try {
            // Input that is not JSON throws JSONException, which is swallowed, so the result is
            // false.
            JSONObject jsonmessage = new JSONObject(message);
            // optString returns an empty string for a missing key, so the comparison below never
            // sees null. Any letter case of "QG" matches.
            String source = jsonmessage.optString("source");
            if (source.equalsIgnoreCase("QG")) isQG = true;
        } catch (JSONException e) {}

        return isQG;
    }

    /**
     * Initialize QG SDK with AppId and SenderId
     *
     * @param appId    App Id of your Android app
     * @param senderId Sender ID of GCM for Push Notifications
     */
    public void onStart(String appId, String senderId) {
        // Stored first so that the no-argument initialize can rebuild the same ids later from
        // preferences.
        Utility.setPreference(APP_ID, appId, context);
        Utility.setPreference(SENDER_ID, senderId, context);
        // Must run before logEvent, because logDataPoint reads the static appId and userId that
        // this sets.
        initialize(appId, senderId);
        logEvent("app_launched");
        // Registration runs on a background task and finishes after this method returns.
        Utility.logGCMId(context, senderId);
    }

    /**
     * Keeps on/off information for Email, Location and Installed Apps track field
     *
     * @param trackEmail         On email by true : Off by false
     * @param trackLocation      On location by true : Off by false
     * @param trackInstalledApps On installed apps by true : Off by false
     */
    public void setTracking(boolean trackEmail, boolean trackLocation, boolean trackInstalledApps) {
        Utility.setPreference(TRACK_EMAIL,trackEmail,context);
        Utility.setPreference(TRACK_LOCATION,trackLocation,context);
        Utility.setPreference(TRACK_INSTALLED_APPS,trackInstalledApps,context);
    }

    /**
     * Initialize QG SDK only with AppId
     *
     * @param appId App Id of your Android app
     */
    public void onStart(String appId) {
        /*
        Default SenderId used for sending push notification when none is stored
         */
        String senderId = "YOUR_GCM_SENDER_ID";

        // A stored sender id takes precedence over the default above.
        senderId = Utility.getSharedPreferences(context).getString(SENDER_ID, senderId);
        onStart(appId, senderId);
    }

    /**
     * Initialize QG SDK from stored AppId and SenderId
     */
    protected void initialize() {
        // Falls back to an empty string when onStart has never stored an app id.
        String appId = Utility.getSharedPreferences(context).getString(APP_ID, "");
        String senderId = Utility.getSharedPreferences(context).getString(SENDER_ID, "");
        initialize(appId, senderId);
        Utility.log(LoggingBehavior.GCM, EVENTS_LOG_TAG, "call onStart()");
    }

    protected void initialize(String appId, String senderId) {
        QG.senderId = senderId;
        // Generates and persists a user id on first run, otherwise returns the stored one.
        userId = Utility.setUserId(context);
        QG.appId = appId;
        Utility.log(LoggingBehavior.GCM, SETTINGS_LOG_TAG, "AppId: %s", appId);
        Utility.log(LoggingBehavior.GCM, SETTINGS_LOG_TAG, "UserId: %s", userId);
        Utility.log(LoggingBehavior.GCM, SETTINGS_LOG_TAG, "SenderId: %s", senderId);
    }

    /**
     * sends deviceId to QG server after validating with permission
     *
     * @param context of activity which calls it
     */
    public void sendDeviceId(Context context) {
        PackageManager manager = context.getPackageManager();
        // The device id is read only when the app holds READ_PHONE_STATE.
        int status = manager.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
        if (status == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            setCustomUserParameter("deviceId", deviceId);
        }
    }

    /**
     * gives all notifications stored in QG
     *
     * @return whole notification stored in json array object of QG array
     */
    public JSONArray getStoredNotification() {
        return NotificationStorage.getStoredNotification(context);
    }

    /**
     * called when app is closed
     */
    public void onStop() {
        Utility.log(LoggingBehavior.GCM, EVENTS_LOG_TAG, "onstop");
    }

    /**
     * Set user's identifier, can be any string
     *
     * @param user_id user's identifier, can be any string
     */
    public void setUserId(String user_id) {
        set("user_id", user_id);
    }

    /**
     * Sets name of user
     *
     * @param name name of user
     */
    public void setName(String name) {
        set("name", name);
    }

    /**
     * Sets first name of user
     *
     * @param firstName first name of user
     */
    public void setFirstName(String firstName) {
        set("first_name", firstName);
    }

    /**
     * Sets last name of user
     *
     * @param lastName last name of user
     */
    public void setLastName(String lastName) {
        set("last_name", lastName);
    }

    /**
     * Sets city name of user
     *
     * @param city city name of user
     */
    public void setCity(String city) {
        set("city", city);
    }

    /**
     * Sets user's email Id
     *
     * @param email user's email Id
     */
    public void setEmail(String email) {
        set("email", email);
    }

    /**
     * Sets date of birth used as day
     *
     * @param day of date of birth
     */
    public void setDayOfBirth(int day) {
        set("day_of_birth", day);
    }

    /**
     * Sets date of birth used as month
     *
     * @param month of date of birth
     */
    public void setMonthOfBirth(int month) {
        set("month_of_birth", month);
    }

    /**
     * Sets date of birth used as year
     *
     * @param year of date of birth
     */
    public void setYearOfBirth(int year) {
        set("year_of_birth", year);
    }

    /**
     * sets QG users email id
     *
     * @param qgEmail users QG email id
     */
    protected void setQgEmail(String qgEmail) {
        set("qgEmail", qgEmail);
    }

    /**
     * @param key   name for which value is to be stored
     * @param value value for which key is stored
     * @param <E>   type of value that can be set
     */
    public <E> void setCustomUserParameter(String key, E value) {
        set(key, value);
    }

    /**
     * Responsible for sending events to QG
     *
     * @param eventName eventName to be send to QG
     */
    public void logEvent(String eventName) {
        // Null properties mean the event is sent without a "parameters" key.
        logEvent(eventName, null);
    }

    /**
     * Sets the attribution window within which events are attributed to the
     * last received notification.
     *
     * @param window time in seconds
     */
    public void setAttributionWindow(long window) {
        Utility.setPreference(ATTRIBUTION_WINDOW, window, context);
    }

    /**
     * Sets the click attribution window within which events are attributed to the
     * last clicked notification.
     *
     * @param clickAttributionWindow time in seconds
     */
    public void setClickAttributionWindow(long clickAttributionWindow) {
        Utility.setPreference(CLICK_ATTRIBUTION_WINDOW, clickAttributionWindow, context);
    }

    /**
     * @param eventName  eventName to be send to QG
     * @param properties properties to be logged as JSONObject
     */
    public void logEvent(String eventName, JSONObject properties) {
        try {
            JSONObject data = new JSONObject();
            JSONObject details = new JSONObject();
            details.put("eventName", eventName);
            if (properties != null) {
                details.put("parameters", properties);
            }

            // A notification_received event is not tagged with attribution ids, so it is never
            // attributed to notifications.
            if(!eventName.equals("notification_received")) {
                // The received and clicked checks are independent, so one event may carry both
                // ids.
                if (isAttributed(LAST_NOTIFICATION_TIME, ATTRIBUTION_WINDOW, DEFAULT_ATTRIBUTION_WINDOW)) {
                    details.put("notificationId", getNotificationId(LAST_NOTIFICATION_ID));
                }

                if (isAttributed(LAST_CLICK_NOTIFICATION_TIME, CLICK_ATTRIBUTION_WINDOW, DEFAULT_CLICK_ATTRIBUTION_WINDOW)) {
                    details.put("lastClkdNotId", getNotificationId(LAST_CLICK_NOTIFICATION_ID));
                }
            }

            JSONArray allevents = new JSONArray();
            allevents.put(details);
            // The event goes into an array under "events", even when there is only one.
            data.put(Utility.EVENTS, allevents);

            // logDataPoint adds the user id, app id and secret, then posts asynchronously.
            logDataPoint(Utility.EVENTS, data);
            Utility.log(LoggingBehavior.GCM, EVENTS_LOG_TAG, details.toString());
        } catch (JSONException e) {
            Utility.log(LoggingBehavior.DEVELOPER_ERRORS, LOG_TAG, "Error in sending events %s", e);
        }
    }

    /**
     * Checks whether the last notification is still within its attribution window.
     *
     * @param lastNotTimeConst     LAST_NOTIFICATION_TIME for last received push notification,
     *                             LAST_CLICK_NOTIFICATION_TIME for last clicked push notification.
     * @param notAttrWindowConst   preference key of the attribution window.
     * @param notAttributionWindow default attribution window in seconds.
     * @return true if the time since the last received/clicked notification is less than the
     * attribution window.
     */
    protected boolean isAttributed(String lastNotTimeConst, String notAttrWindowConst, long notAttributionWindow) {
        SharedPreferences sharedPrefs = Utility.getSharedPreferences(context);
        // The default of 0 means no notification was ever stored. Then now minus 0 is the full
        // epoch time, which is far above any normal window.
        Long notificationTime = sharedPrefs.getLong(lastNotTimeConst, 0);
        // A window set through the setters overrides the default. Both values are in seconds.
        Long attributionWindow = sharedPrefs.getLong(notAttrWindowConst, notAttributionWindow);
        // Strict comparison in seconds. Example: notified at 1000 with a window of 3600, an event
        // at 4500 gives 3500 and is attributed; at 4600 it gives 3600 and is not.
        return ((System.currentTimeMillis() / 1000) - notificationTime < attributionWindow);
    }

    /**
     * Get Notification Id from stored shared preference.
     *
     * @param notificationConst Notification Const can be two types
     *                          LAST_NOTIFICATION_ID : Last received push notification before any event
     *                          LAST_CLICK_NOTIFICATION_ID : Last clicked push notification before
     *                          any event
     * @return The Notification Id of the push notification, or -1 if none is stored.
     */
    protected long getNotificationId(String notificationConst) {
        // Returned as -1 when no id has been stored under this key.
        return Utility.getSharedPreferences(context).getLong(notificationConst, -1);
    }

    /**
     * sends data points to QG server
     *
     * @param endPoint to which data point is to be send
     * @param data     to be send to QG server
     */
    protected void logDataPoint(String endPoint, JSONObject data) {
        try {
            // Adds to the caller's object in place, overwriting any existing keys with these
            // names.
            data.put(USER_ID, userId);
            data.put(APP_ID, appId);
            // The secret is recomputed from appId on every send.
            data.put(APP_SECRET, Utility.getAppSecret(appId));

            Utility.sendJsonToServer(endPoint, data, context);
        } catch (JSONException e) {
            Utility.log(LoggingBehavior.DEVELOPER_ERRORS, LOG_TAG, "Error in sending events %s", e);
        }
    }

    /**
     * Sets details about the user
     *
     * @param key   name of the parameter
     * @param value value of the parameter
     * @param <E>   type of the parameter
     */
    private <E> void set(String key, E value) {
        JSONObject data = new JSONObject();
        try {
            // Each profile setter sends its own single-key request.
            data.put(key, value);
            logDataPoint(Utility.PROFILE, data);
        } catch (JSONException e) {
            Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "Error in setting %s \n %s \n %s", key, value, e);
        }
    }

    /**
     * Sets Last notification Id and Time of receive/click.
     *
     * @param notNotificationConst any of the two LAST_NOTIFICATION_ID/LAST_CLICK_NOTIFICATION_ID
     * @param notificationId       id of the notification which is received/clicked
     * @param notTimeConst         any of the two LAST_NOTIFICATION_TIME/LAST_CLICK_NOTIFICATION_TIME
     */
    protected void setNotificationAndTime(String notNotificationConst, long notificationId,
                                          String notTimeConst) {
        Utility.setPreference(notNotificationConst, notificationId, context);
        // Stored in epoch seconds, the unit isAttributed compares against.
        Utility.setPreference(notTimeConst, (System.currentTimeMillis() / 1000), context);
    }

    /**
     * Increments the error count.
     */
    protected void incrErrorCount() {
        // Starts from 0 when no count is stored yet.
        long value = Utility.getSharedPreferences(context).getLong(ERROR_COUNT, 0);
        Utility.setPreference(ERROR_COUNT, ++value, context);
    }

    /**
     * Fetches the error count
     *
     * @return the error count
     */
    protected long getErrorCount() {
        return Utility.getSharedPreferences(context).getLong(ERROR_COUNT, 0);
    }
}
