/*
 * Replacement for com.appillary.urlimageviewer.UrlImageViewer (the library is not served): a small
 * working image loader. It shows the given default resource, fetches the URL over HTTP off the
 * main thread, decodes it, sets it on the ImageView and tells the callback; on failure the default
 * stays and the callback is not called (the app's callers count on a loaded bitmap). When a
 * recycled view has been given another URL meanwhile, the older image is dropped. Nothing is
 * cached, so loadedFromCache is false.
 */
package com.appillary.urlimageviewer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

public final class UrlImageViewer {

	private static final String TAG = "UrlImageViewer";
	private static final int TIMEOUT_MS = 15000;

	/** The URL each view was last given, so a late image can't replace a newer one. */
	private static final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

	private UrlImageViewer() {
	}

	public static void setUrlDrawable(ImageView imageView, String url) {
		setUrlDrawable(imageView, url, 0, 0, null);
	}

	public static void setUrlDrawable(ImageView imageView, String url, UrlImageViewCallback callback) {
		setUrlDrawable(imageView, url, 0, 0, callback);
	}

	public static void setUrlDrawable(ImageView imageView, String url, int defaultResource, long cacheDurationMs) {
		setUrlDrawable(imageView, url, defaultResource, cacheDurationMs, null);
	}

	public static void setUrlDrawable(final ImageView imageView, final String url, final int defaultResource,
			long cacheDurationMs, final UrlImageViewCallback callback) {
		pending.put(imageView, url);
		if (defaultResource != 0) {
			imageView.setImageResource(defaultResource);
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return fetch(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (!TextUtils.equals(url, pending.get(imageView))) {
					return;
				}
				pending.remove(imageView);
				if (bitmap == null) {
					return;
				}
				imageView.setImageBitmap(bitmap);
				if (callback != null) {
					callback.onLoaded(imageView, bitmap, url, false);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static Bitmap fetch(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "can't load " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
