/*
 * Replacement for com.appillary.urlimageviewer.UrlImageViewCallback (the image loader's library
 * is not served): told when UrlImageViewer has set an image.
 */
package com.appillary.urlimageviewer;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface UrlImageViewCallback {

	void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache);
}
