/*
 * Carries the fields of a new ticket: email, subject, description, username and an attachment
 * path, each a string with a getter and setter tagged by the same serialized name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

@SerializableClass(name = "TicketCreateRequest")
public class TicketCreateRequest implements ServiceRequest {
    /**
     * All five fields start null and are stored without checks, so empty or missing values are
     * passed on as given.
     */
    private String email;
    private String subject;
    private String description;
    private String username;
    /**
     * Uses the same serialized name, attachmentFilePath, as NotesRequest, where a note can also
     * carry a file path.
     */
    private String attachmentFilePath;

    @SerializedGetter(name = "email")
    public String getEmail() {
        return email;
    }

    @SerializedSetter(name = "email")
    public void setEmail(String email) {
        this.email = email;
    }

    @SerializedGetter(name = "subject")
    public String getSubject() {
        return subject;
    }

    @SerializedSetter(name = "subject")
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @SerializedGetter(name = "description")
    public String getDescription() {
        return description;
    }

    @SerializedSetter(name = "description")
    public void setDescription(String description) {
        this.description = description;
    }

    @SerializedGetter(name = "username")
    public String getUsername() {
        return username;
    }

    /**
     * The username is kept apart from the email; setting one does not fill the other.
     */
    @SerializedSetter(name = "username")
    public void setUsername(String username) {
        this.username = username;
    }

    @SerializedGetter(name = "attachmentFilePath")
    public String getAttachmentFilePath() {
        return attachmentFilePath;
    }

    @SerializedSetter(name = "attachmentFilePath")
    public void setAttachmentFilePath(String attachmentFilePath) {
        this.attachmentFilePath = attachmentFilePath;
    }
}
