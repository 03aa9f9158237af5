/*
 * Stand-in for android.support.v4.view.MenuItemCompat (support library v4): getActionView, the
 * framework MenuItem's own action view.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

	public static View getActionView(MenuItem item) {
		return item.getActionView();
	}
}
