/*
 * Lets the user attach a greeting by picking an image or video from the gallery or by capturing
 * one with the camera, then previews it and stores it Base64-encoded in the application object.
 * The radio buttons choose which pair of actions is shown. Each action starts an external activity
 * with a request code, and onActivityResult uses that code to choose how to check the size,
 * preview and save the result. The bitmap field carries a decoded image from the helper methods to
 * the save step. Saving an image clears any stored video and saving a video clears any stored
 * image.
 */
package com.evvirel.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.util.EvvirelUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class EvvirelVideoGreetingActivity extends ActionBarActivity {

	private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

	/**
	 * The four request codes are distinct so that onActivityResult can tell which launch a result
	 * belongs to; they are passed to startActivityForResult and compared on return.
	 */
	static final int REQUEST_VIDEO_CAPTURE = 1;
	static final int REQUEST_IMAGE_CAPTURE = 2;
	static final int REQUEST_IMAGE_UPLOAD = 3;
	static final int REQUEST_VIDEO_UPLOAD = 4;

	private EvvirelApplication application;
	private EvvirelMenuManager emm;
	
	private TextView uploadImage;
	private TextView uploadVideo;

	private RadioButton uploadGreeting, captureGreeting;
	private FrameLayout previewLayout;   
	private TextView takeSelfie; 
	private TextView recordVideo;
	
	private TextView back;
	private TextView proceed;
	
	private ImageView previewImage;
	private VideoView previewVideo;
	
	int width, height;
	/**
	 * Written by the capture branch of onActivityResult, by uploadForOlderVersion and by
	 * decodeFile, and read by the preview-and-save step; it keeps the last decoded image until
	 * another one replaces it.
	 */
	private Bitmap bitmap;

	private static final String TAG = "EvvirelVideoGreetingActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evvirel_video_greeting);		
		init();
	}

	private void init() {

		application = (EvvirelApplication)getApplication();
		// Clears any greeting stored in the application object by an earlier visit, so the screen
		// starts with nothing attached until a new result is saved.
		application.setUploadedGreetingImage("");
		application.setUploadedGreetingVideo("");
		
		emm = new EvvirelMenuManager(this);
		emm.init();
		
		uploadImage = (TextView) findViewById(R.id.upload_img_txt);
		uploadVideo = (TextView) findViewById(R.id.upload_video_txt);
		uploadGreeting = (RadioButton) findViewById(R.id.rad_upload_greeting);
		captureGreeting = (RadioButton) findViewById(R.id.rad_record_greeting);
		previewLayout = (FrameLayout) findViewById(R.id.greeting_preview_lyt);
		takeSelfie = (TextView) findViewById(R.id.selfie_txt);
		recordVideo = (TextView) findViewById(R.id.video_record);
		back = (TextView) findViewById(R.id.back_btn);
		proceed = (TextView) findViewById(R.id.proceed_btn);
		
		previewImage = (ImageView) findViewById(R.id.preview_image);
		previewVideo = (VideoView) findViewById(R.id.preview_video);
		
		MediaController media = new MediaController(this);
		previewVideo.setMediaController(media);
		// The previous button does nothing, while the next button closes this screen.
		media.setPrevNextListeners(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		
		previewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {				
			}
		});		

		setClickListeners();
	}

	/**
	 * Scales dp by the display density and rounds the result, so 10 dp at density 1.5 gives 15 px.
	 */
	private int dpToPx(int dp) {
		float density = getApplicationContext().getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	private void setClickListeners() {

		uploadImage.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View view) {
				openGallery(REQUEST_IMAGE_UPLOAD);
			}
		});
		
		uploadVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openGallery(REQUEST_VIDEO_UPLOAD);
			}
		});
		
		takeSelfie.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openCamera(REQUEST_IMAGE_CAPTURE);
			}
		});
		
		recordVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openCamera(REQUEST_VIDEO_CAPTURE);
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent ordSummary = new Intent(EvvirelVideoGreetingActivity.this, EvvirelOrderSummaryActivity.class);
				startActivity(ordSummary);
			}
		});
		
		proceed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent ordSummaryInt = new Intent(EvvirelVideoGreetingActivity.this, EvvirelOrderSummaryActivity.class);
				startActivity(ordSummaryInt);
			}
		});
		
		// The two radio buttons swap between the gallery pair and the camera pair of actions.
		// Either switch hides the preview, though the stored greeting stays as it was.
		uploadGreeting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(uploadGreeting.isChecked()) {
					uploadImage.setVisibility(View.VISIBLE);
					uploadVideo.setVisibility(View.VISIBLE);
					takeSelfie.setVisibility(View.GONE);
					recordVideo.setVisibility(View.GONE);
					previewLayout.setVisibility(View.GONE);
				}
			}
		});
		
		captureGreeting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(captureGreeting.isChecked()) {
					takeSelfie.setVisibility(View.VISIBLE);
					recordVideo.setVisibility(View.VISIBLE);
					uploadImage.setVisibility(View.GONE);
					uploadVideo.setVisibility(View.GONE);
					previewLayout.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Any request code other than REQUEST_IMAGE_UPLOAD picks from the video collection, so callers
	 * must pass one of the two upload codes.
	 */
	private void openGallery(int reqCode) {
		if(reqCode == REQUEST_IMAGE_UPLOAD) {
	    	Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    	startActivityForResult(galleryIntent, reqCode);     	            	           
		} else {
			Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
	    	startActivityForResult(galleryIntent, reqCode);   
		}
    }

	private void openCamera(int reqCode) {
		if(reqCode == REQUEST_IMAGE_CAPTURE) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// When no installed app handles the capture action, nothing is launched and no result
			// ever arrives, so the tap has no visible effect.
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			} 
		} else {
			Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
			}		  
		}
    }
	
	/**
	 * Compresses the bitmap as JPEG at quality 90 and Base64-encodes it with the DEFAULT flag,
	 * which inserts line breaks into the text. It then clears the stored video so that only one
	 * greeting type is held.
	 */
	private void saveImage(Bitmap bmp) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, bao);
		String ba64encImage = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
		application.setUploadedGreetingImage(ba64encImage);
		application.setUploadedGreetingVideo("");
	}
	
	/**
	 * Reads the whole file named by the media store path into memory and stores it Base64-encoded,
	 * clearing the stored image. Any exception, including a null path, is caught and returns
	 * false, with nothing stored.
	 */
	private boolean saveVideo(Uri uriVideo) { 
		Log.d(TAG, "video uri=" + uriVideo);
        try {        	
        	String path = getPath(uriVideo);
        	File file = new File(path);
        	BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	// The buffer is as large as the file, so one read usually takes it all, but the loop
        	// keeps copying until end of stream.
        	byte [] buf = new byte[ (int)file.length() ];
        	int size = 0;
        	while( (size = in.read(buf)) !=-1) {
        		bos.write(buf, 0, size);
        	}

        	String strBase64 = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);        	
        	application.setUploadedGreetingVideo(strBase64);
        	application.setUploadedGreetingImage("");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }        					
    }
	
	/**
	 * Before KitKat the image is loaded from a file path: the media store path if the query gives
	 * one, otherwise the URI's own path. From KitKat on it is decoded straight from the content
	 * resolver stream. Either way the result lands in the bitmap field for the save step.
	 */
	private void uploadForOlderVersion(Intent data, Uri selectedImageUri) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			String selectedImagePath = null;
			try {
				String filemanagerstring = selectedImageUri.getPath();
				selectedImagePath = getPath(selectedImageUri);
				if (selectedImagePath != null) {
					// if selectedImagePath found,
					// decode that as a Bitmap.
				} else if (filemanagerstring != null) {
					selectedImagePath = filemanagerstring;
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.clonedoll_unknwpath_toast), Toast.LENGTH_LONG).show();
				}

				String filePath = selectedImagePath;
				if (filePath != null) {
					decodeFile(filePath);
					previewImage.setImageBitmap(bitmap);
				} else {
					bitmap = null;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.clonedoll_intererror_toast), Toast.LENGTH_LONG).show();
			}
		} else {
			Uri selectedImageURI = data.getData();
			InputStream input = null;
			try {
				input = getApplicationContext().getContentResolver().openInputStream(selectedImageURI);
				bitmap = BitmapFactory.decodeStream(input);
				previewImage.setImageBitmap(bitmap);
			} catch (FileNotFoundException e) {
			}
		}															
	}
	
	/**
	 * EvvirelUtilities.getFileSize supplies the value, and anything above 5 is rejected. A value
	 * of 6 shows the blocking dialog and returns false, while 5 returns true. The caller must stop
	 * when it gets false.
	 */
	private boolean validateFileSize(File file) {
		
		int fileSizeVal = EvvirelUtilities.getFileSize(file);
		Log.d(TAG, "video size=" + fileSizeVal);
		boolean check = true;
		if(fileSizeVal > 5) {
			new AlertDialog.Builder(this).setCancelable(false).setTitle("File is large")
					.setMessage("Please upload file less than 5MB.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			check = false;
		}
		return check;
	}
		
	/**
	 * Acts only on RESULT_OK with a non-null intent, so a cancelled pick or capture leaves the
	 * preview and the stored greeting as they were.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resltCode, Intent intent) {
		Log.d(TAG,  " requestCode=" + requestCode + " resltCode = " + resltCode);

		if (resltCode == RESULT_OK) {			
			Uri videoUri = null;
			boolean previewImageVal = false;
			boolean previewVideoVal = false;
			if (intent != null) {
				// These branches only set flags and sources. The shared block further down then
				// does the preview and saving for both video paths and for both image paths.
				if (requestCode == REQUEST_VIDEO_CAPTURE) {
					videoUri = intent.getData();
					previewVideoVal = true;
				} else if (requestCode == REQUEST_VIDEO_UPLOAD) {
					previewVideoVal = true;
					videoUri = intent.getData();                                            
				} else if (requestCode == REQUEST_IMAGE_CAPTURE) {
					previewLayout.setVisibility(View.VISIBLE);	
					previewImageVal = true;
					// A capture launched without an output location returns only a small thumbnail
					// bitmap in the "data" extra. This image is not size-checked.
					bitmap = (Bitmap) intent.getExtras().get("data");
					
				} else if(requestCode == REQUEST_IMAGE_UPLOAD) {
					Uri selectedImageUri = intent.getData();
					// getPath returns null when the provider gives no file path; such an image is
					// read through the content resolver below, without the size check.
					String filePath = getPath(selectedImageUri);
					if(filePath != null && !validateFileSize(new File(filePath))) {
						return;
					}
					previewImageVal = true;
					previewLayout.setVisibility(View.VISIBLE);
					previewImage.setVisibility(View.VISIBLE);
					previewVideo.setVisibility(View.GONE);
					// Decodes the picked image into the bitmap field, which the image branch below
					// then shows and saves.
					uploadForOlderVersion(intent, selectedImageUri);
				}						
				
				// The size is checked before the preview or the save. An oversized video, or one
				// whose provider gives no file path to read, leaves the previous preview and
				// stored greeting unchanged.
				if(previewVideoVal) {
					String path = getPath(videoUri);
					if(path == null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.clonedoll_unknwpath_toast), Toast.LENGTH_LONG).show();
						return;
					}
					File file = new File(path);
					if(!validateFileSize(file)) {
						return;
					}
					previewLayout.setVisibility(View.VISIBLE);
					previewVideo.setVisibility(View.VISIBLE);
					previewImage.setVisibility(View.GONE);                                                
					previewVideo.setVideoURI(videoUri);
					previewVideo.start();
					// The preview is started before the file is read and encoded, and the boolean
					// result of saveVideo is not checked here.
					saveVideo(videoUri);
				} else if(previewImageVal){
					previewLayout.setVisibility(View.VISIBLE);
					previewImage.setVisibility(View.VISIBLE);
					previewVideo.setVisibility(View.GONE);					
					previewImage.setImageBitmap(bitmap);
					// A failed decode leaves bitmap null, so the preview is blanked and nothing is
					// stored.
					if(bitmap != null) {
						saveImage(bitmap);
					}
				}				
			}
		}

	}
	
	/**
	 * Decodes at full resolution into the bitmap field and shows it. onActivityResult later
	 * compresses that same field for storage.
	 */
	public void decodeFile(String filePath) {
		// decode the image itself: with inJustDecodeBounds set, BitmapFactory would fill in only
		// the size fields and return null, leaving the preview blank and nothing stored
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(filePath, options);
		previewImage.setImageBitmap(bitmap);
	}
	
	/**
	 * Looks up the DATA column for the URI through the media store and returns the first row's
	 * value. It returns null when the query gives no cursor or when the column holds no path. The
	 * Images DATA column name is used for video URIs as well.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		String path = null;
		@SuppressWarnings("deprecation")
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}
	
	/**
	 * Closes this screen without opening the order summary, unlike the back button in the layout.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
