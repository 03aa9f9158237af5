package com.ralrolor.mobihelp.util.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a picked image into the app's files and decodes it for the preview; the copy's path is
 * what the ticket carries.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

  private final Context context;
  private final ImageLoadCallback callback;
  private String finalPath;

  public ImageLoadTask(final Context context, final ImageLoadCallback callback) {
    // The application context keeps the task from holding an activity while it runs.
    this.context = context.getApplicationContext();
    this.callback = callback;
  }

  @Override
  protected Bitmap doInBackground(final String... uris) {
    // The timestamp keeps copies apart. The .jpg suffix is used whatever the picked image's
    // format.
    File copy = new File(context.getFilesDir(), "mobihelp_attachment_"
        + System.currentTimeMillis() + ".jpg");
    try {
      InputStream in = context.getContentResolver().openInputStream(
          Uri.parse(uris[0]));
      OutputStream out = new FileOutputStream(copy);
      try {
        out.write(MobihelpUtils.read(in));
      } finally {
        out.close();
      }
    } catch (IOException e) {
      Log.e("MOBIHELP", "Exception occured", e);
      // A failed copy is removed, so no partial file is left behind.
      copy.delete();
      return null;
    }
    // Decoding the copy itself checks that it is a readable image. A copy that does not decode is
    // deleted.
    Bitmap image = BitmapFactory.decodeFile(copy.getPath());
    if (image == null) {
      copy.delete();
    } else {
      // Set only for a decoded image, and read in onPostExecute after doInBackground has finished.
      finalPath = copy.getPath();
    }
    return image;
  }

  @Override
  protected void onPostExecute(final Bitmap image) {
    if (image == null) {
      callback.onImageLoadFailed();
    } else {
      callback.onImageLoaded(image, finalPath);
    }
  }
}
