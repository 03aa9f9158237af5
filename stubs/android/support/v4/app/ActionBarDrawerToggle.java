/*
 * Stand-in for android.support.v4.app.ActionBarDrawerToggle (support library v4): the
 * DrawerListener of a DrawerLayout's start drawer; the drawer image is the action bar's home
 * indicator, described by whether the drawer is open.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	private final Activity activity;
	private final DrawerLayout drawerLayout;
	private final int drawerImageRes;
	private final int openDrawerContentDescRes;
	private final int closeDrawerContentDescRes;

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
			int drawerImageRes, int openDrawerContentDescRes,
			int closeDrawerContentDescRes) {
		this.activity = activity;
		this.drawerLayout = drawerLayout;
		this.drawerImageRes = drawerImageRes;
		this.openDrawerContentDescRes = openDrawerContentDescRes;
		this.closeDrawerContentDescRes = closeDrawerContentDescRes;
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		syncState();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		syncState();
	}

	/** Shows the drawer image as the home indicator, described by what a press will do. */
	private void syncState() {
		android.app.ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(drawerImageRes);
			actionBar.setHomeActionContentDescription(drawerLayout
					.isDrawerOpen(Gravity.START) ? closeDrawerContentDescRes
					: openDrawerContentDescRes);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		syncState();
	}
}
