package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralrolor.mobihelp.activity.FeedbackActivity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Opens the support screen once the solutions hop is done: the feedback form, with the searched
 * tags as its ticket subject and the stored launch settings as its extras.
 */
public class ResultDispatcher {

  private final Context context;
  /**
   * Starts empty, so launch adds no settings extras until withLaunchSettings is called.
   */
  private JSONObject launchSettings = new JSONObject();
  private List<String> tags;

  public ResultDispatcher(final Context context) {
    this.context = context;
  }

  public ResultDispatcher withLaunchSettings(final JSONObject settings) {
    launchSettings = settings;
    return this;
  }

  public ResultDispatcher withTags(final List<String> tags) {
    this.tags = tags;
    return this;
  }

  public void launch() {
    Intent intent = new Intent(context, FeedbackActivity.class);
    Iterator<String> keys = launchSettings.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // Every setting becomes a string extra, so true arrives as "true" and must be read with
      // getStringExtra.
      intent.putExtra(key, launchSettings.optString(key));
    }
    if (tags != null && !tags.isEmpty()) {
      // For example, [login, crash] gives "login, crash". A null or empty list leaves the subject
      // unset.
      intent.putExtra("ticket_subject", TextUtils.join(", ", tags));
    }
    context.startActivity(intent);
  }
}
