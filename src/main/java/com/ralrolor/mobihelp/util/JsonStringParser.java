package com.ralrolor.mobihelp.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON string; a null or malformed string gives an empty object, never null.
 */
public class JsonStringParser {

  private final String jsonString;

  public JsonStringParser(final String jsonString) {
    this.jsonString = jsonString;
  }

  public JSONObject parseObject() {
    // Null skips parsing, and a parse error is logged, not thrown. Callers can therefore use has
    // and optString directly.
    if (jsonString != null) {
      try {
        return new JSONObject(jsonString);
      } catch (JSONException e) {
        Log.e("MOBIHELP", "Exception occured", e);
      }
    }
    return new JSONObject();
  }
}
