/*
 * Stand-in for the Facebook Android SDK 3.x widget com.facebook.widget.LoginButton.
 * A plain button: a click opens the active Session (which signs in the local profile of
 * standin.SocialProfile), or, when one is open, closes it and clears its token. Its word follows
 * the session: "Log in with Facebook" or "Log out". The session status callback set on it hears
 * the state changes of the sessions it opens.
 */
package com.facebook.widget;

import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

public class LoginButton extends Button {

	private Session.StatusCallback sessionStatusCallback;

	private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			showState();
			if (sessionStatusCallback != null) {
				sessionStatusCallback.call(session, state, exception);
			}
		}
	};

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		showState();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					// Logs out at once; the SDK's button first asks the user to confirm.
					session.closeAndClearTokenInformation();
				} else {
					Session.openActiveSession(getContext(), true, statusCallback);
				}
			}
		});
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		sessionStatusCallback = callback;
	}

	/** The local profile grants every permission asked for. */
	public void setReadPermissions(List<String> permissions) {
	}

	/** There is no Facebook app to hand off to: every behaviour signs in the same way. */
	public void setLoginBehavior(SessionLoginBehavior loginBehavior) {
	}

	private void showState() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
	}
}
