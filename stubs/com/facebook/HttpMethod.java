/*
 * Stand-in for the Facebook Android SDK 3.x enum com.facebook.HttpMethod (a Request's method).
 */
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
