/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api: names an API a
 * GoogleApiClient is built with (here only Plus.API).
 */
package com.google.android.gms.common.api;

public final class Api {

	public Api(String name) {
	}
}
