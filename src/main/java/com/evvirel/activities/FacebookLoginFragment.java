/*
 * Builds the Facebook login screen: it configures the SDK login button's read permissions and
 * forces the web dialog instead of single sign-on, and offers a cancel link that closes the host
 * activity and calls the menu manager's setupFacebookConnect.
 */
package com.evvirel.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.SessionLoginBehavior;
import com.facebook.widget.LoginButton;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;

import java.util.Arrays;

public class FacebookLoginFragment extends Fragment {

	private EvvirelMenuManager emm = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EvvirelApplication application = (EvvirelApplication)getActivity().getApplication();
		emm = application.getEvvirelMenuManager();
		View view = inflater.inflate(R.layout.facebook_login_fragment, container, false);
		LoginButton lb = (LoginButton) view.findViewById(R.id.login_button);
		// Read permissions requested at login, covering the user's and friends' birthdays,
		// interests and likes.
		lb.setReadPermissions(Arrays.asList("email","friends_birthday","friends_relationships","friends_interests","friends_likes","user_likes","user_birthday","user_interests"));
		// SUPPRESS_SSO makes the SDK log in through its web dialog rather than the installed
		// Facebook app.
		lb.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
		
		
		TextView cancelFbLogin = (TextView) view.findViewById(R.id.cancelFbLogin);
		cancelFbLogin.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// emm was set in onCreateView, so it is ready before any click can arrive.
				getActivity().finish();
				emm.setupFacebookConnect();
			}});
		return view;
	}

}
