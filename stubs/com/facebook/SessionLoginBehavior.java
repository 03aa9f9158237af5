/*
 * Stand-in for the Facebook Android SDK 3.x enum com.facebook.SessionLoginBehavior. The stand-in
 * login has no Facebook app to hand off to, so every behaviour signs in the same local profile.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK, SSO_ONLY, SUPPRESS_SSO
}
