/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status: the outcome of a
 * call, handed to its ResultCallback; the app reads nothing from it.
 */
package com.google.android.gms.common.api;

public final class Status {
}
