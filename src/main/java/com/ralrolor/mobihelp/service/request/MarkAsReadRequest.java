/*
 * Names the ticket for a mark-as-read service request through one string field under the
 * serialized name ticketId.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

@SerializableClass(name = "MarkAsReadRequest")
public class MarkAsReadRequest implements ServiceRequest {
    /**
     * Null until setTicketId is called.
     */
    private String ticketId;

    @SerializedGetter(name = "ticketId")
    public String getTicketId() {return ticketId;}

    @SerializedSetter(name = "ticketId")
    public void setTicketId(String tId) {
        this.ticketId = tId;
    }
}
