/*
 * Stand-in for android.support.v4.app.ActionBarDrawerToggle (support library v4): the
 * DrawerListener that ties a DrawerLayout's start drawer to the action bar's home button, which
 * opens and closes it; the drawer image is the home indicator.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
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

	/** The home button opens the start drawer, or closes it when open. */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			} else {
				drawerLayout.openDrawer(Gravity.START);
			}
			return true;
		}
		return false;
	}
}
