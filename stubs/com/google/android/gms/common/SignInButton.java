/*
 * Stand-in for Google Play services' com.google.android.gms.common.SignInButton: a plain button
 * with the words "Sign in with Google"; the app handles its click.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public final class SignInButton extends Button {

	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public SignInButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setText("Sign in with Google");
	}
}
