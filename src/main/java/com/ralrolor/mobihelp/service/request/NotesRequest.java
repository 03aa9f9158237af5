/*
 * Carries a note for a ticket: its text, an optional attachment path, the target ticket id and a
 * local note id, each exposed through a getter and setter tagged with a serialized name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

@SerializableClass(name = "NotesRequest")
public class NotesRequest implements ServiceRequest {
    private String text;
    private String attachmentFilePath;
    private String ticketId;
    /**
     * Starts as an empty string rather than null, unlike the other three fields.
     */
    private String localNoteId = "";

    @SerializedGetter(name = "text")
    public String getText() {
        return text;
    }

    @SerializedSetter(name = "text")
    public void setText(String text) {
        this.text = text;
    }

    @SerializedGetter(name = "attachmentFilePath")
    public String getAttachmentFilePath() {
        return attachmentFilePath;
    }

    @SerializedSetter(name = "attachmentFilePath")
    public void setAttachmentFilePath(String attachmentFilePath) {
        this.attachmentFilePath = attachmentFilePath;
    }

    @SerializedGetter(name = "ticketId")
    public String getTicketId() {
        return ticketId;
    }

    @SerializedSetter(name = "ticketId")
    public void setTicketId(String tId) {
        this.ticketId = tId;
    }

    /**
     * The serialized name is localNoteid with a lower-case i, unlike the field; code that reads or
     * writes this property by name must use that exact spelling.
     */
    @SerializedGetter(name = "localNoteid")
    public String getLocalNoteId() {return localNoteId;}

    @SerializedSetter(name = "localNoteid")
    public void setLocalNoteId(String noteId) {this.localNoteId = noteId;}
}
