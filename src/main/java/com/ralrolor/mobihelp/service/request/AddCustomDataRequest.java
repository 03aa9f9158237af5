/*
 * Carries a key, a string value and a sensitive flag for an add-custom-data service request; each
 * field has a getter and a setter tagged with the same serialized name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

@SerializableClass(name = "AddCustomDataRequest")
public class AddCustomDataRequest implements ServiceRequest {
    private String key;
    private String value;
    /**
     * Defaults to false when the setter is never called.
     */
    private boolean sensitive;

    @SerializedGetter(name = "key")
    public String getKey() {
        return key;
    }

    @SerializedSetter(name = "key")
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The sensitive setter sits apart from its getter at the end of the class; the two are paired
     * by the name sensitive, not by their position.
     */
    @SerializedSetter(name = "sensitive")
    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    @SerializedGetter(name = "value")
    public String getValue() {
        return value;
    }

    @SerializedSetter(name = "value")
    public void setValue(String val) {
        this.value = val;
    }

    @SerializedGetter(name = "sensitive")
    public boolean getSensitive() {return sensitive;}
}
