package com.evvirel.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that wakes the screen while a pushed notification is shown.
 */
public class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		// A lock still held is released first, so repeated acquires hold only one lock.
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "evvirel:WakeLock");
		wakeLock.acquire();
	}

	/**
	 * With nothing held, this only clears the field.
	 */
	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
