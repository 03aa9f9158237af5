/*
 * Static helpers that QG relies on for preferences, gated logging, user identity, GCM registration
 * and network delivery. QG.logDataPoint calls sendJsonToServer, which builds a URL with getUrl and
 * posts the JSON from a background AsyncTask. Each failed post raises QG's stored error count, and
 * sendGCMIdToServer later reports that count along with the GCM id. setUserId creates and saves an
 * id once per install, then starts the notification service with the first-boot action. Every
 * preference read and write in this file goes through getSharedPreferences, so all of them share
 * one per-package store.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class which handles every thing like async tasks for sending gcm id to server .
 */
public class Utility {
    /**
     * Sent as "sdkVersion" in the JSON that getUserDetails builds.
     */
    protected static final String SDK_VERSION = "1.1.4";
    private static final String HASH_ALGORITHM = "SHA-1";
    /**
     * Appended to the app id before hashing in getAppSecret, so the secret depends on both values.
     */
    private static final String SECRET_APPEND = "SECRET_SALT_PLACEHOLDER";
    private static final String LOG_TAG = Utility.class.getSimpleName();
    /**
     * log adds this prefix to tags that lack it, so "Events" is logged as "QG.Events".
     */
    public static final String LOG_TAG_BASE = "QG.";
    public static final String PREFS_STORE = "com.syleza.sdk.settings";
    /**
     * Endpoint names that getUrl turns into paths; EVENTS becomes COLLECTOR_URL followed by
     * "qga/events/".
     */
    protected static final String EVENTS = "events";
    protected static final String USER_DETAILS = "user-details";
    /**
     * Endpoint used for user attributes set through QG and for the GCM id report.
     */
    protected static final String PROFILE = "profiles";
    protected static final String QG_USER_ID = "QG_USER_ID";
    /**
     * Default passed to getLong, so reading it back means no user id has been stored yet.
     */
    private static final long NOT_PRESENT = -1;
    /**
     * Writes one typed value into a Bundle; convertToBundle chooses the implementation by the
     * value's exact runtime class.
     */
    public static interface Setter {
        void setOnBundle(Bundle bundle, String key, Object value) throws JSONException;
    }
    /**
     * Scheme and host (with the closing slash) of the QG collector. Defaults to the stand-in
     * collector on this machine; the system property syleza.collector, or a test that starts its
     * own stand-in, points it elsewhere.
     */
    public static String COLLECTOR_URL = System.getProperty("syleza.collector", "http://localhost:8767/");
    /**
     * Sent as the Host header on every POST, whatever host COLLECTOR_URL names.
     */
    private static final String HOST = "api.analytics.example";

    /**
     * Lookup is by exact class, so nested JSONObject or JSONArray values have no entry and are
     * rejected by convertToBundle.
     */
    private static final Map<Class<?>, Setter> SETTERS = new HashMap<>();

    static {
        // The five registered classes are Boolean, Integer, Long, Double and String. Each one
        // casts the value and calls the matching Bundle put method.
        SETTERS.put(Boolean.class, new Setter() {
            @Override
            public void setOnBundle(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putBoolean(key, (Boolean) value);
            }
        });
        SETTERS.put(Integer.class, new Setter() {
            @Override
            public void setOnBundle(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putInt(key, (Integer) value);
            }
        });
        SETTERS.put(Long.class, new Setter() {
            @Override
            public void setOnBundle(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putLong(key, (Long) value);
            }
        });
        SETTERS.put(Double.class, new Setter() {
            @Override
            public void setOnBundle(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putDouble(key, (Double) value);
            }
        });
        SETTERS.put(String.class, new Setter() {
            @Override
            public void setOnBundle(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putString(key, (String) value);
            }
        });
    }

    /**
     * Logs at DEBUG priority.
     */
    protected static void log(LoggingBehavior behavior, String tag, String string) {
        log(behavior, Log.DEBUG, tag, string);
    }

    protected static void log(LoggingBehavior behavior, int priority, String tag, String string) {
        // Check logging behavior to avoid calling an expensive no-op.
        if (isLoggingBehaviorEnabled(behavior)) {
            // The startsWith check keeps a tag that already has the prefix from getting it twice.
            Log.println(priority, tag.startsWith(LOG_TAG_BASE) ? tag : LOG_TAG_BASE + tag, string);
            if (behavior == LoggingBehavior.DEVELOPER_ERRORS) {
                // The new Exception is never thrown; printing it shows the stack at the point
                // where log was called.
                new Exception().printStackTrace();
            }
        }
    }

    /**
     * Shared, mutable and static; an empty set means the defaults have not been installed yet.
     */
    protected static Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

    /**
     * Enables only GCM and DEVELOPER_ERRORS, so INCLUDE_LOCAL_DEBUG messages are dropped unless
     * that behavior is added to the live set that getLoggingBehaviors returns.
     */
    public static void setLoggingBehaviors() {
        loggingBehaviors.add(LoggingBehavior.GCM);
        loggingBehaviors.add(LoggingBehavior.DEVELOPER_ERRORS);
    }

    public static Set<LoggingBehavior> getLoggingBehaviors() {
        return loggingBehaviors;
    }

    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        // Lazy setup: the first check on an empty set installs the defaults. If the set is
        // cleared, the defaults come back on the next check.
        if (loggingBehaviors.size() == 0) {
            setLoggingBehaviors();
        }
        return loggingBehaviors.contains(behavior);
    }

    protected static void log(LoggingBehavior behavior, String tag, String format, Object... args) {
        // Formats only when the behavior is enabled, so disabled messages skip the cost of
        // String.format.
        if (isLoggingBehaviorEnabled(behavior)) {
            String string = String.format(format, args);
            log(behavior, Log.DEBUG, tag, string);
        }
    }

    private static String getUrl(String method) {
        // For example, "events" becomes COLLECTOR_URL followed by "qga/events/".
        return COLLECTOR_URL + "qga/" + method + "/";
    }

    /**
     * Returns the userId stored in the shared preferences, generating and storing
     * a new one if none exists yet.
     */
    protected static long setUserId(Context context) {
        long userId;

        SharedPreferences sharedPrefs = getSharedPreferences(context);
        // Gives NOT_PRESENT on the first run. Every later call returns the stored id unchanged.
        userId = sharedPrefs.getLong(QG_USER_ID, NOT_PRESENT);
        if (userId == NOT_PRESENT) {
            // For this one package name the id is kept within int range; every other package gets
            // a long-range id.
            if(context.getPackageName().equals("com.syleza.demo")){
                userId = generateIntUserId();
            }else{
                userId = generateUserId();
            }
            // The id is saved before the service starts, so the service reads the same id from
            // preferences.
            setPreference(QG_USER_ID, userId, context);
            log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "User id is Generated");
            // Runs only when a new id is generated, so the first-boot details are sent once per
            // stored id.
            sendUserDetailsInBackground(context);
        } else {
            log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "User id already Exists");
        }

        log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "userId %s", userId);

        return userId;
    }

    private static long generateUserId() {
        // Math.random is in [0, 1), so the result runs from 0 up to Long.MAX_VALUE. For example,
        // 0.5 gives about 4.6e18. Because a double is scaled, only about 53 bits of the id are
        // random.
        return Math.round(Math.random() * Long.MAX_VALUE);
    }

    private static long generateIntUserId() {
        // Gives a value from 0 to 2147483647; for example, 0.25 gives 536870912.
        return Math.round(Math.random() * Integer.MAX_VALUE);
    }

    /**
     * Generates GcmId on background thread and sends it to server.
     *
     * @param context  object of activity which calls it
     * @param senderId it is the id that is being used for GCM push notification
     */
    public static void logGCMId(final Context context, final String senderId) {
        // Registration is a blocking network call, so it runs in doInBackground rather than on the
        // calling thread.
        AsyncTask<Void, Void, Void> generateGcm = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... objects) {
                //generate gcm id
                String gcmId = getGCMIdFromGCMServer(context, senderId);
                Utility.log(LoggingBehavior.GCM, LOG_TAG, "GcmId %s", gcmId);

                //send gcm id to server
                if (!gcmId.equals("NONE")) {
                    Utility.sendGCMIdToServer(gcmId, context);
                }

                return null;
            }
        };
        generateGcm.execute();
    }

    /**
     * Sends GcmId to QG server.
     *
     * @param gcmId   it is the id that is generated by GCM server on registering.
     * @param context object of activity which calls it
     */
    public static void sendGCMIdToServer(String gcmId, Context context) {
        try {
            QG qg = QG.getInstance(context);
            // Reloads appId, senderId and userId into QG's static fields before logDataPoint reads
            // them to build the payload.
            qg.initialize();
            JSONObject gId = new JSONObject().put("gcmId", gcmId);
            // The count of failed HTTP posts, which sendJsonToServerDefault raises through
            // incrErrorCount.
            long errCount = qg.getErrorCount();
            gId.put("qgErrCount", errCount);
            qg.logDataPoint(PROFILE, gId);
            log(LoggingBehavior.GCM, "GCM", "logged gcmId to QG Server");
        } catch (JSONException e) {
            log(LoggingBehavior.DEVELOPER_ERRORS, "GCM", "error in sending gcm id to QG %s", e);
        }
    }

    /**
     * Registers with the sender id and returns GCM id.
     *
     * @param context object of activity which calls
     * @return the registered GCM_ID else "NONE" if there is any error generating it.
     */
    public static String getGCMIdFromGCMServer(Context context, String senderId) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // Stays the result if register throws.
        String gcmId = "NONE";
        try {
            gcmId = gcm.register(senderId);
            log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, "GCM", "Generated gcm id %s", gcmId);
        } catch (Exception ex) {
            log(LoggingBehavior.DEVELOPER_ERRORS, "GCM", "Error in generating gcm id: %s", ex);
        }

        return gcmId;
    }


    /**
     * Posts the logging data to the QG server.
     *
     * @param method  end url to which data to be posted.
     * @param data    JSON data which is to be send to server.
     * @param context object of activity which calls it
     */
    public static void sendJsonToServer(String method, JSONObject data, Context context) {
        final String urlString = getUrl(method);
        sendJsonToServerDefault(urlString, data, context);
    }

    private static void sendJsonToServerCCS(final Context context, final String url, final JSONObject data, final String senderId) {
        AsyncTask<Void, Void, Void> ccsSend = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                QG.getInstance(context);

                // Message id from the shared counter; it goes up by one on each send, so ids are
                // unique within the process.
                String id = Integer.toString(QG.msgId.incrementAndGet());

                log(LoggingBehavior.GCM, LOG_TAG, "CCS");
                log(LoggingBehavior.GCM, LOG_TAG, "senderId", senderId);

                Bundle dataBundle = new Bundle();
                dataBundle.putString("url", url);
                dataBundle.putString("info", data.toString());
                try {
                    gcm.send(senderId + "@gcm.googleapis.com", id, dataBundle);
                } catch (IOException e) {
                    log(LoggingBehavior.DEVELOPER_ERRORS, "Requests", "IOException: %s", e);
                }

                return null;
            }
        };

        ccsSend.execute();
    }

    private static void sendJsonToServerDefault(final String urlString, final JSONObject data, final Context context) {
        AsyncTask<Void, Void, Void> defaultSend = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                HttpURLConnection conn = null;
                // Fetched before the try so the catch blocks can raise the error count.
                QG qg = QG.getInstance(context);
                try {
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    // Overrides the Host header derived from the URL with the HOST constant.
                    conn.setRequestProperty("Host", HOST);
                    // Each timeout is 5000 ms, so an unreachable collector fails within about five
                    // seconds per phase and is counted as an IOException.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();

                    // The body is the raw JSON text. OutputStreamWriter without a charset uses the
                    // platform default encoding.
                    OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                    osw.write(data.toString());
                    osw.close();

                    log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "Response of request ");
                    // getResponseCode waits for the server's reply, so the request completes even
                    // though the response is only logged.
                    log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "responseCode %s", conn.getResponseCode());
                    log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "responseMessage %s",
                            conn.getResponseMessage());
                } catch (MalformedURLException e) {
                    log(LoggingBehavior.GCM, LOG_TAG, "MalformedURLException: %s", e);
                    // Each failed post adds one to the stored error count, which is reported later
                    // with the GCM id.
                    qg.incrErrorCount();
                } catch (IOException e) {
                    log(LoggingBehavior.GCM, LOG_TAG, "IOException: %s", e);
                    qg.incrErrorCount();
                } finally {
                    if (conn != null) {
                        // Runs on success and on failure; conn stays null only if openConnection
                        // itself failed.
                        conn.disconnect();
                    }
                }

                return null;
            }
        };

        defaultSend.execute();
    }

    static String sha1hash(String toHash) {
        // getBytes without a charset uses the platform default encoding.
        return hashWithAlgorithm(HASH_ALGORITHM, toHash.getBytes());

    }

    private static String hashWithAlgorithm(String algorithm, byte[] bytes) {
        try {
            MessageDigest hash = MessageDigest.getInstance(algorithm);
            return hashBytes(hash, bytes);
        } catch (NoSuchAlgorithmException e) {
            // Returns null when the digest algorithm is unavailable, and getAppSecret passes that
            // null on.
            return null;
        }
    }

    private static String hashBytes(MessageDigest hash, byte[] bytes) {
        hash.update(bytes);
        byte[] digest = hash.digest();
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two lowercase hex digits, high nibble first. Masking with 0xf
            // drops sign bits, so -1 becomes "ff" and 10 becomes "0a". A SHA-1 digest of 20 bytes
            // gives 40 characters.
            builder.append(Integer.toHexString((b >> 4) & 0xf)).append(Integer.toHexString((b >> 0) & 0xf));
        }
        return builder.toString();
    }

    protected static String getAppSecret(String appId) {
        return sha1hash(appId + SECRET_APPEND);
    }

    public static boolean checkPermission(Context context, String permission) {
        // Callers pass the short name, such as "READ_PHONE_STATE", and the prefix is added here.
        String permissionPrefix = "android.permission.";
        int res;
        res = context.checkCallingOrSelfPermission(permissionPrefix + permission);
        if (res == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    protected static SharedPreferences getSharedPreferences(Context context) {
        // The file name is PREFS_STORE joined directly to the package name with no separator.
        // MODE_PRIVATE limits access to this app.
        return context.getSharedPreferences(PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE);
    }

    protected static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // A failure to close is logged, not thrown.
            Log.e(LOG_TAG, "Exception in closing object", ioe);
        }
    }

    protected static boolean hasLocationEnabled(String provider, LocationManager locationManager) {
        try {
            // Any exception from the provider lookup counts as disabled.
            return locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
        }
        return false;
    }

    protected static void sendUserDetailsInBackground(Context context) {
        Intent intent = new Intent(context, GcmNotificationIntentService.class);
        // GcmNotificationIntentService handles this action; the intent carries no extras.
        intent.setAction(GcmNotificationIntentService.ACTION_FIRST_BOOT);
        context.startService(intent);
    }

    /**
     * Builds the details object with sdkVersion always present. The advertising info, device id
     * and device info are added only when UserDetails returns them non-null.
     */
    protected static JSONObject getUserDetails(Context context) {

        JSONObject userDetails = new JSONObject();
        try {
            userDetails.put("sdkVersion", SDK_VERSION);

            JSONObject advertisingIdInfo = UserDetails.getAdvertisingIdInfo(context);
            if (advertisingIdInfo != null) {
                userDetails.put("advInfo", advertisingIdInfo);
            }

            String deviceId = UserDetails.getDeviceId(context);
            if (deviceId != null) {
                userDetails.put("deviceId", deviceId);
            }

            JSONObject deviceInfo = UserDetails.getDeviceInfo();
            if (deviceInfo != null) {
                userDetails.put("deviceInfo ", deviceInfo);
            }

        } catch (JSONException e) {
            log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, "Exception", "exception in fetching user details", e);
        }

        return userDetails;
    }

    /**
     * Copies each top-level key into a Bundle, skipping nulls and JSONObject.NULL. For example,
     * {"a":1,"b":"x","c":null} gives int a, string b and no c, provided 1 is held as an Integer.
     * An unsupported value type throws IllegalArgumentException and no bundle is returned.
     */
    public static Bundle convertToBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> jsonIterator = jsonObject.keys();
        while (jsonIterator.hasNext()) {
            String key = jsonIterator.next();
            Object value = jsonObject.get(key);
            if (value == null || value == JSONObject.NULL) {
                continue;
            }

            Setter setter = SETTERS.get(value.getClass());
            if (setter == null) {
                throw new IllegalArgumentException("Unsupported type: " + value.getClass());
            }

            setter.setOnBundle(bundle, key, value);
        }
        return bundle;
    }

    public static void setPreference(String key, String value, Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this process see the new value.
        editor.apply();
    }

    public static void setPreference(String key, long value, Context context) {
        SharedPreferences sharedPreferences = Utility.getSharedPreferences(context);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }
    /**
     * Same store and apply behavior as the other overloads. The Boolean is unboxed by putBoolean.
     */
    public static void setPreference(String key, Boolean value, Context context) {
        SharedPreferences sharedPreferences = Utility.getSharedPreferences(context);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
