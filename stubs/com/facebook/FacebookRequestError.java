/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.FacebookRequestError: the error a
 * stand-in Request reports in its Response.
 */
package com.facebook;

public final class FacebookRequestError {

	public enum Category {
		AUTHENTICATION_RETRY, AUTHENTICATION_REOPEN_SESSION, PERMISSION, SERVER, THROTTLING, OTHER, BAD_REQUEST, CLIENT
	}

	private final String errorMessage;
	private final Category category;

	FacebookRequestError(String errorMessage, Category category) {
		this.errorMessage = errorMessage;
		this.category = category;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Category getCategory() {
		return category;
	}

	/** The stand-in carries no message resources of its own: the app tells the user itself. */
	public boolean shouldNotifyUser() {
		return true;
	}

	/**
	 * Always 0, meaning no message resource; the SDK gives one for some categories.
	 */
	public int getUserActionMessageId() {
		return 0;
	}
}
