/*
 * Marks the push-notification service request and holds a JSON payload that starts as an empty
 * object.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;

import org.json.JSONObject;

@SerializableClass(name = "PushNotificationRequest")
public class PushNotificationRequest implements ServiceRequest {
    private JSONObject payload = new JSONObject();
}
