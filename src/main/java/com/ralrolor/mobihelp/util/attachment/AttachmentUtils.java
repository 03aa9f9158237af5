package com.ralrolor.mobihelp.util.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.ralrolor.mobihelp.service.request.TicketCreateRequest;

import java.io.File;

/**
 * Checks picked images and attaches their copies to tickets.
 */
public class AttachmentUtils {

  public static boolean isValidImageUri(final Uri uri) {
    // Only content: and file: URIs pass. A null URI or any other scheme is rejected.
    return uri != null
        && (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            || ContentResolver.SCHEME_FILE.equals(uri.getScheme()));
  }

  /**
   * Only a copy that still exists is attached.
   */
  public static void addAttachment(final Context context,
      final TicketCreateRequest request, final String attachmentPath) {
    // The copy may have been deleted since it was picked. The request then goes without an
    // attachment.
    if (attachmentPath != null && new File(attachmentPath).isFile()) {
      request.setAttachmentFilePath(attachmentPath);
    }
  }
}
