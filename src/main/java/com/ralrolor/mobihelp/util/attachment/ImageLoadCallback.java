package com.ralrolor.mobihelp.util.attachment;

import android.graphics.Bitmap;

/**
 * Told when a picked image has been copied and decoded, or could not be.
 */
public interface ImageLoadCallback {
  /**
   * attachmentFinalPath is the copy in the app's files, not the picked URI.
   */
  void onImageLoaded(Bitmap image, String attachmentFinalPath);

  void onImageLoadFailed();
}
