/*
 * Holds the outcome of a service call: an integer status, a message and a JSON object. The JSON
 * object is serialized only as text under jsonString, and both setJson and setJsonString rebuild
 * it by parsing that text with JsonStringParser.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.JsonStringParser;
import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

import org.json.JSONObject;

@SerializableClass(name = "GenericResponse")
public class GenericResponse implements ServiceResponse {
    private int status;
    private String message;
    /**
     * Starts as an empty object, so getJsonString returns "{}" before any setter runs.
     */
    private JSONObject json = new JSONObject();

    @SerializedSetter(name = "status")
    public void setStatus(int status) {
        this.status = status;
    }

    @SerializedSetter(name = "message")
    public void setMessage(String message) {
        this.message = message;
    }

    @SerializedGetter(name = "message")
    public String getMessage() {
        return message;
    }

    /**
     * A null argument is ignored and keeps the current object; otherwise the object is turned to
     * text and reparsed, so later edits to the caller's object do not reach this one.
     */
    public void setJson(JSONObject json) {
        if (json != null) {
            setJsonString(json.toString());
        }
    }

    // a status of 0 means the service call succeeded
    @Override
    public boolean isSuccess() {
        return getStatus() == 0;
    }

    @SerializedGetter(name = "status")
    @Override
    public int getStatus() {
        return status;
    }

    @SerializedSetter(name = "jsonString")
    public void setJsonString(String s) {
        json = new JsonStringParser(s).parseObject();
    }

    public JSONObject getJson() {
        getJsonString();
        return json;
    }

    @SerializedGetter(name = "jsonString")
    public String getJsonString() {
        return json.toString();
    }
}
