package com.evvirel.constants;

/**
 * Keys and settings shared across the app.
 */
public class EvvirelConstants {

	/** Boolean result extra: true once the Facebook profile and friends reached the backend. */
	public static final String FBDATA = "fbdata";

	/**
	 * Scheme and host (with the closing slash) of every backend call and every image of the app's
	 * own. Defaults to the stand-in backend on this machine; the system property evvirel.server, or
	 * a test that starts its own stand-in, points it elsewhere.
	 */
	public static String SERVER_URL = System.getProperty("evvirel.server", "http://localhost:8765/");

	/**
	 * Address (with the closing slash) of the payment gateway the payment screen hands orders to.
	 * Defaults to the stand-in gateway on this machine; the system property evvirel.payment, or a
	 * test that starts its own stand-in, points it elsewhere.
	 */
	public static String PAYMENT_URL = System.getProperty("evvirel.payment", "http://localhost:8768/");
}
