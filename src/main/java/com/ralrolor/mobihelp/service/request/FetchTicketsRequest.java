/*
 * Carries a timeout and an optional ticket id for a fetch-tickets service request; both fields
 * have a getter and a setter tagged with the same serialized name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

@SerializableClass(name = "FetchTicketsRequest")
public class FetchTicketsRequest implements ServiceRequest {
    /**
     * Starts at 0 until setTimeOut is called; no range is enforced, so negative values are kept.
     */
    private long timeOut = 0;
    /**
     * Null when no ticket id has been set.
     */
    private String ticketId;

    @SerializedGetter(name = "timeOut")
    public long getTimeOut() {
        return timeOut;
    }

    @SerializedSetter(name = "timeOut")
    public void setTimeOut(long to) {
        timeOut = to;
    }

    @SerializedSetter(name = "ticketId")
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    @SerializedGetter(name = "ticketId")
    public String getTicketId() {
        return ticketId;
    }

}
