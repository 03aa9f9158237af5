package com.syleza.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the device details sent once to QG when a user id is generated.
 */
public class UserDetails {
    private static final String LOG_TAG = UserDetails.class.getSimpleName();

    /**
     * Reads the advertising id through Google Play services when the app has it.
     *
     * @param context context of the caller
     * @return advertising id and limit-ad-tracking flag, or null when Play services' advertising
     * id client is absent or fails
     */
    protected static JSONObject getAdvertisingIdInfo(Context context) {
        try {
            // The client is found by reflection, so the SDK loads and runs without Play services
            // on the classpath. Any failure, from a missing class to an exception inside the call,
            // ends in the catch and returns null.
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // The method is static, hence the null receiver.
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Method getId = info.getClass().getMethod("getId");
            Method isLimitAdTrackingEnabled = info.getClass().getMethod("isLimitAdTrackingEnabled");
            JSONObject advInfo = new JSONObject();
            advInfo.put("advId", getId.invoke(info));
            advInfo.put("limitAdTracking", isLimitAdTrackingEnabled.invoke(info));
            return advInfo;
        } catch (Exception e) {
            Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "No advertising id %s", e);
            return null;
        }
    }

    /**
     * gives the phone's device id when the app holds READ_PHONE_STATE
     *
     * @param context context of the caller
     * @return device id, or null without the permission
     */
    protected static String getDeviceId(Context context) {
        PackageManager manager = context.getPackageManager();
        // Checked first because getDeviceId throws SecurityException when the app lacks
        // READ_PHONE_STATE.
        int status = manager.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
        if (status != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * gives make, model and OS version of the device
     *
     * @return device info, or null if it can't be built
     */
    protected static JSONObject getDeviceInfo() {
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("make", Build.MANUFACTURER);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("osVersion", Build.VERSION.RELEASE);
            // sdkInt is the numeric API level. osVersion is the release string and need not be a
            // number.
            deviceInfo.put("sdkInt", Build.VERSION.SDK_INT);
            return deviceInfo;
        } catch (JSONException e) {
            Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "Error in device info %s", e);
            return null;
        }
    }
}
