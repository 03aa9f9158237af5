/*
 * Stand-in for android.support.v4.app.ActivityCompat (support library v4): invalidateOptionsMenu,
 * the framework Activity's own.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static boolean invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
		return true;
	}
}
