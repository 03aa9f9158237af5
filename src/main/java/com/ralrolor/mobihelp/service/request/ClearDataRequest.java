/*
 * Carries a single integer, dataToClear, for a clear-data service request, through a getter and
 * setter tagged with that serialized name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

@SerializableClass(name = "ClearDataRequest")
public class ClearDataRequest implements ServiceRequest {
    /**
     * Starts at 200, so a request built without calling the setter still reports 200 from its
     * getter.
     */
    private int dataToClear = 200;

    @SerializedGetter(name = "dataToClear")
    public int getDataToClear() {
        return dataToClear;
    }

    @SerializedSetter(name = "dataToClear")
    public void setDataToClear(int dataToClear) {this.dataToClear = dataToClear;}
}
