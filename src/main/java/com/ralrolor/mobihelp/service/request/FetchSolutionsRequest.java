/*
 * Carries one flag, forceLoad, for a fetch-solutions service request, through a setter and getter
 * paired by that serialized name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

@SerializableClass(name = "FetchSolutionsRequest")
public class FetchSolutionsRequest implements ServiceRequest {
    /**
     * Stays false unless setForceLoad(true) is called.
     */
    private boolean forceLoad = false;

    @SerializedSetter(name = "forceLoad")
    public void setForceLoad(boolean fL) {
        this.forceLoad = fL;
    }

    @SerializedGetter(name = "forceLoad")
    public boolean getForceLoad() { return forceLoad; }
}
