/*
 * Builds the initialize service request from a MobihelpConfig: the app id, app secret and domain
 * go into plain fields, and six settings are packed into a JSON object stored in config. That
 * object is serialized only as text under configJsonString, and setConfig and setConfigJsonString
 * both rebuild it by parsing text with JsonStringParser.
 */
package com.ralrolor.mobihelp.service.request;

import android.util.Log;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.util.JsonStringParser;
import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

import org.json.JSONException;
import org.json.JSONObject;

@SerializableClass(name = "InitializeRequest")
public class InitializeRequest implements ServiceRequest {
    private String appId;
    private String appSecret;
    private String domain;
    private JSONObject config = new JSONObject();

    /**
     * Leaves every string null and config as an empty object, for callers that fill the request
     * through its setters.
     */
    public InitializeRequest() { }

    public InitializeRequest(final MobihelpConfig config) {
        setAppId(config.getAppId());
        setAppSecret(config.getAppSecret());
        setDomain(config.getDomain());
        JSONObject configObj = new JSONObject();
        // Each put stores one setting under an upper-case key; the feedback type is stored by its
        // enum name, and a null review URL removes rather than adds that key.
        try {
            configObj.put("FEEDBACK_TYPE",
                    config.getFeedbackType().name());
            configObj.put("PREFETCH_SOLUTIONS",
                    config.getPrefetchSolutions());
            configObj.put("AUTOREPLY",
                    config.isAutoReplyEnabled());

            configObj.put("LAUNCH_COUNT_FOR_REVIEW",
                    config.getLaunchCountForReviewPrompt());
            configObj.put("APP_STORE_REVIEW_URL",
                    config.getAppStoreReviewUrl());

            configObj.put("CONFIG_ENHANCED_PRIVACY_MODE_ENABLED",
                    config.isEnhancedPrivacyModeEnabled());

            setConfig(configObj);
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
    }

    @SerializedGetter(name = "appId")
    public String getAppId() {
        return appId;
    }

    @SerializedSetter(name = "appId")
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setConfig(JSONObject config) {
        if (config != null) {
            setConfigJsonString(config.toString());
        }
    }

    @SerializedGetter(name = "appSecret")
    public String getAppSecret() {
        return appSecret;
    }

    @SerializedSetter(name = "appSecret")
    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    @SerializedGetter(name = "domain")
    public String getDomain() {
        return domain;
    }

    @SerializedSetter(name = "domain")
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public JSONObject getConfig() {
        getConfigJsonString();
        return config;
    }

    @SerializedSetter(name = "configJsonString")
    public void setConfigJsonString(String s) {
        config = new JsonStringParser(s).parseObject();
    }

    @SerializedGetter(name = "configJsonString")
    public String getConfigJsonString() {
        return config.toString();
    }

    /**
     * Returns only the config JSON text, so appId, appSecret and domain never appear in it.
     */
    @Override
    public String toString() {
        return config.toString();
    }
}
