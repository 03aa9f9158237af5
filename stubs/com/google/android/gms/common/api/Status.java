/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status: the outcome of a
 * call, code 0 for success.
 */
package com.google.android.gms.common.api;

public final class Status {

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}
}
