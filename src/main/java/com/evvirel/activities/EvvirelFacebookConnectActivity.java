package com.evvirel.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.evvirel.android.R;
import com.evvirel.constants.EvvirelConstants;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

/**
 * Facebook connect screen, started by Home with request 7. It opens the Facebook session and shows
 * FacebookLoginFragment until the session is open, then EvvirelFacebookConnectFragment, which
 * uploads the profile and friends (isMakeMeRequest) and finishes with result 8. Without
 * isMakeMeRequest an open session returns result 21 at once; without fbconnect it is a login
 * check, which shows no progress. Cancelling on the login screen returns without connecting.
 */
public class EvvirelFacebookConnectActivity extends ActionBarActivity {

	private static final String TAG = "EvvirelFacebookConnectActivity";

	private FacebookLoginFragment loginFragment;
	private EvvirelFacebookConnectFragment connectFragment;
	private boolean isMakeMeRequest = false;

	/**
	 * One callback serves both openActiveSession and the login button, so either way of signing in
	 * ends in onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_connect);

		isMakeMeRequest = getIntent().getBooleanExtra("isMakeMeRequest", false);
		FragmentManager fm = getSupportFragmentManager();
		loginFragment = (FacebookLoginFragment) fm.findFragmentById(R.id.facebookLoginFragment);
		connectFragment = (EvvirelFacebookConnectFragment) fm.findFragmentById(R.id.facebookConnectFragment);
		// Without the fbconnect extra this is only a login check, and the connect fragment shows
		// no progress.
		connectFragment.setIsLoginCheck(!getIntent().getBooleanExtra("fbconnect", false));
		// The connect fragment stays hidden until the session opens, so only the login screen
		// shows meanwhile.
		fm.beginTransaction().hide(connectFragment).commit();

		// A sign-in from the login screen's button reports here too.
		((LoginButton) findViewById(R.id.login_button)).setSessionStatusCallback(callback);
		// true lets the Facebook login UI appear; an already usable session can report OPENED
		// straight away.
		Session.openActiveSession(this, true, callback);
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		Log.d(TAG, "session state=" + state);
		// Opening, closed and failed states leave the login screen up.
		if (state != SessionState.OPENED) {
			return;
		}
		getSupportFragmentManager().beginTransaction().hide(loginFragment).show(connectFragment).commit();
		if (isMakeMeRequest) {
			connectFragment.makeMeRequest(session);
		} else {
			// The result is the starting intent itself, so the caller gets its own extras back
			// along with FBDATA.
			Intent returnIntent = getIntent();
			returnIntent.putExtra(EvvirelConstants.FBDATA, true);
			setResult(21, returnIntent);
			finish();
		}
	}
}
