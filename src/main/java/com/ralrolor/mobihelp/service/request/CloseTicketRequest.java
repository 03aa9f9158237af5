/*
 * Identifies the ticket for a close-ticket service request through one string field exposed under
 * the serialized name ticketId.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

@SerializableClass(name = "CloseTicketRequest")
public class CloseTicketRequest implements ServiceRequest {
    /**
     * Null until setTicketId is called; the value is stored without checks.
     */
    private String ticketId;

    @SerializedGetter(name = "ticketId")
    public String getTicketId() {
        return ticketId;
    }

    @SerializedSetter(name = "ticketId")
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }
}
