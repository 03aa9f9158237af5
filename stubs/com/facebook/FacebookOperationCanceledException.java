/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.FacebookOperationCanceledException:
 * what a dialog reports when the user closes it.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
