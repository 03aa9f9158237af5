/*
 * Stand-in for android.support.v4.app.NavUtils (support library v4): the parent activity the
 * manifest names (android:parentActivityName, or the android.support.PARENT_ACTIVITY meta-data),
 * and the way up to it.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class NavUtils {

	public static String getParentActivityName(Activity activity) {
		ActivityInfo info;
		try {
			info = activity.getPackageManager().getActivityInfo(
					activity.getComponentName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		String parent = info.parentActivityName;
		if (parent == null && info.metaData != null) {
			parent = info.metaData.getString("android.support.PARENT_ACTIVITY");
		}
		if (parent != null && parent.charAt(0) == '.') {
			parent = activity.getPackageName() + parent;
		}
		return parent;
	}

	/** Starts the parent over the task's screens above it and finishes this one. */
	public static void navigateUpFromSameTask(Activity activity) {
		String parent = getParentActivityName(activity);
		if (parent == null) {
			throw new IllegalArgumentException("Activity "
					+ activity.getClass().getSimpleName()
					+ " does not have a parent activity name specified.");
		}
		Intent upIntent = new Intent().setComponent(new ComponentName(
				activity, parent));
		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(upIntent);
		activity.finish();
	}
}
