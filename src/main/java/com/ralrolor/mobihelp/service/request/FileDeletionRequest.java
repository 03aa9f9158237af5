/*
 * Names one file for a file-deletion service request, holding its path as a string under the
 * serialized name finalAttachmentFilePath.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

@SerializableClass(name = "FileDeletionRequest")
public class FileDeletionRequest implements ServiceRequest {

    /**
     * Null until the setter runs; the path is stored as given, with no check that the file exists
     * or that the string is non-empty.
     */
    private String finalAttachmentFilePath;

    @SerializedGetter(name = "finalAttachmentFilePath")
    public String getFinalAttachmentFilePath() {
        return finalAttachmentFilePath;
    }

    @SerializedSetter(name = "finalAttachmentFilePath")
    public void setFinalAttachmentFilePath(String finalAttachmentFilePath) {this.finalAttachmentFilePath = finalAttachmentFilePath;}
}
