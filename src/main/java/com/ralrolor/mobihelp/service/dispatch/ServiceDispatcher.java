package com.ralrolor.mobihelp.service.dispatch;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Hands requests to the SDK's service, and reads back what it broadcasts. Both travel as JSON
 * text: {"class": the @SerializableClass name, "data": the @SerializedGetter values by name}.
 */
public class ServiceDispatcher {

  /**
   * Only classes in this package can be rebuilt, since the class name from the text is appended to
   * this prefix.
   */
  private static final String REQUEST_PACKAGE = "com.ralrolor.mobihelp.service.request.";

  public static void dispatch(final Context context, final ServiceRequest request) {
    Intent intent = new Intent(context, MobihelpService.class);
    intent.putExtra("MobihelpServiceRequest", serialize(request));
    // If serialization fails, the extra is null and the service ignores the intent.
    context.startService(intent);
  }

  public static Object parseResult(final String result) {
    return deserialize(result);
  }

  public static String serialize(final Object object) {
    try {
      JSONObject data = new JSONObject();
      // getMethods lists public methods only, inherited ones included, so a non-public getter is
      // not sent.
      for (Method method : object.getClass().getMethods()) {
        SerializedGetter getter = method.getAnnotation(SerializedGetter.class);
        if (getter != null) {
          // A null value leaves the name out of data, so the matching setter is skipped on the
          // other side.
          data.put(getter.name(), method.invoke(object));
        }
      }
      JSONObject serialized = new JSONObject();
      // A class without @SerializableClass throws here, and serialize returns null.
      serialized.put("class", object.getClass()
          .getAnnotation(SerializableClass.class).name());
      serialized.put("data", data);
      return serialized.toString();
    } catch (Exception e) {
      Log.e("MOBIHELP", "Exception occured", e);
      return null;
    }
  }

  /**
   * Values whose name has no setter, and setters whose name has no value, are left alone.
   */
  public static Object deserialize(final String serialized) {
    if (serialized == null) {
      return null;
    }
    try {
      JSONObject json = new JSONObject(serialized);
      String name = json.getString("class");
      Class<?> type = Class.forName(REQUEST_PACKAGE + name);
      // Since the class is loaded by the name in the text, its annotation name must equal its
      // simple class name.
      if (!name.equals(type.getAnnotation(SerializableClass.class).name())) {
        return null;
      }
      // Requires a public no-argument constructor.
      Object object = type.newInstance();
      JSONObject data = json.getJSONObject("data");
      for (Method method : type.getMethods()) {
        SerializedSetter setter = method.getAnnotation(SerializedSetter.class);
        if (setter != null && data.has(setter.name())) {
          // Only int, long and boolean are converted. Every other parameter type is given the
          // value as a string.
          Class<?> param = method.getParameterTypes()[0];
          if (param == int.class) {
            method.invoke(object, data.getInt(setter.name()));
          } else if (param == long.class) {
            method.invoke(object, data.getLong(setter.name()));
          } else if (param == boolean.class) {
            method.invoke(object, data.getBoolean(setter.name()));
          } else {
            method.invoke(object, data.getString(setter.name()));
          }
        }
      }
      return object;
    } catch (Exception e) {
      Log.e("MOBIHELP", "Exception occured", e);
      return null;
    }
  }
}
