/*
 * Shows a non-cancelable splash dialog and dismisses it after five seconds at most;
 * removeSplashScreen may also be called sooner.
 */
package com.evvirel.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.evvirel.android.R;

public class EvvirelSplashScreen {

	protected Dialog mSplashDialog;
	Context context;

	public EvvirelSplashScreen(Context c) {
		context = c;
	}

	protected void showSplashScreen() {
		mSplashDialog = new Dialog(context, R.style.SplashScreen);
		mSplashDialog.setContentView(R.layout.evvirel_splash_screen);
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();

		// Set Runnable to remove splash screen just in case
		final Handler handler = new Handler();
		// The Handler uses the calling thread's looper, so this must run on a looper thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeSplashScreen();
			}
		}, 5000);
	}

	protected void removeSplashScreen() {
		// The null check makes the timed call harmless after an earlier removal.
		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
	}

}
