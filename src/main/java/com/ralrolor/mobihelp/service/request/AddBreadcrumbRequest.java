/*
 * Holds the single string value of an add-breadcrumb service request, exposed through one
 * getter/setter pair that carries the serialized name value.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

@SerializableClass(name = "AddBreadcrumbRequest")
public class AddBreadcrumbRequest implements ServiceRequest {
    private String value;

    @SerializedGetter(name = "value")
    public String getValue() {
        return value;
    }

    @SerializedSetter(name = "value")
    public void setValue(String val) {
        // No check is made, so null or empty strings are stored as given.
        this.value = val;
    }

}
