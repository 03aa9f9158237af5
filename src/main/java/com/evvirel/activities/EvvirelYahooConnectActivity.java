package com.evvirel.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evvirel.android.R;

import standin.YahooSignIn;

/**
 * Yahoo connect screen, started by Home with request 10. A sign-in returns result 11, on which
 * Home marks Yahoo connected; the cancel link closes the screen without connecting.
 */
public class EvvirelYahooConnectActivity extends Activity {

	private static final String TAG = "EvvirelYahooConnectActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yahoo_connect);

		findViewById(R.id.yahooSignIn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null account means sign-in failed. The screen stays open for another try.
				String account = YahooSignIn.signIn();
				Log.d(TAG, "yahoo account=" + account);
				if (account == null) {
					Toast.makeText(getApplicationContext(), "Sorry Yahoo Login failed. Try again", Toast.LENGTH_LONG).show();
				} else {
					// The launching intent is returned as the result data.
					setResult(11, getIntent());
					finish();
				}
			}
		});

		findViewById(R.id.cancelYahooLogin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No setResult is called, so the caller receives RESULT_CANCELED and Yahoo is not
				// marked connected.
				finish();
			}
		});
	}
}
