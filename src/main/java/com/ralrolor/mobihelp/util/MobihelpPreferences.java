package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's stored settings and the requester's details. String values are never null.
 */
public class MobihelpPreferences {

  public static final String PREFERENCES_NAME = "MobihelpPreferences";

  private final SharedPreferences preferences;

  public MobihelpPreferences(final Context context) {
    // Every instance opens the same stored file, so values written by the service are read back by
    // the screens.
    preferences = context.getSharedPreferences(PREFERENCES_NAME,
        Context.MODE_PRIVATE);
  }

  public String getString(final String key, final String defaultValue) {
    return preferences.getString(key, defaultValue);
  }

  public String getUserId() {
    return getString("USER_ID", "");
  }

  public void setUserId(final String id) {
    // apply writes to disk in the background. A read made right after it in this process already
    // sees the new value.
    preferences.edit().putString("USER_ID", id).apply();
  }

  public String getUserName() {
    return getString("USER_NAME", "");
  }

  public void setUserName(final String name) {
    preferences.edit().putString("USER_NAME", name).apply();
  }

  public String getUserEmail() {
    return getString("USER_EMAIL", "");
  }

  public void setUserEmail(final String email) {
    preferences.edit().putString("USER_EMAIL", email).apply();
  }

  public boolean isAttachmentDisabled() {
    return preferences.getBoolean("ATTACHMENT_DISABLED", false);
  }

  /**
   * False until the flag has been stored.
   */
  public boolean isAccountSuspended() {
    return preferences.getBoolean("ACCOUNT_SUSPENDED", false);
  }

  /**
   * A missing or malformed value gives an empty array.
   */
  public JSONArray getJSONArray(final String key) {
    try {
      return new JSONArray(getString(key, "[]"));
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  /**
   * Extras for the screen ResultDispatcher launches, e.g. {"DIRECT_FEEDBACK_ONLY":true}.
   */
  public JSONObject getLaunchSettings() {
    // A null default lets JsonStringParser return an empty object when nothing is stored.
    return new JsonStringParser(getString("LAUNCH_SETTINGS", null)).parseObject();
  }
}
