/*
 * Stand-in for android.support.v7.app.AppCompatActivity (support library v7 appcompat, with the
 * members of v4's FragmentActivity that the app calls): a framework Activity whose support action
 * bar wraps the framework's action bar, whose support fragment manager is the framework's, and
 * whose support loader manager is over the framework's.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v4.app.LoaderManager;

public class AppCompatActivity extends Activity {

	private ActionBar supportActionBar;
	private LoaderManager supportLoaderManager;

	/** The framework action bar of the window's theme, wrapped; null when the theme has none. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		if (bar == null) {
			return null;
		}
		if (supportActionBar == null) {
			supportActionBar = new ActionBar(bar);
		}
		return supportActionBar;
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	/**
	 * Gives the framework's FragmentManager, unlike appcompat, which gives the support library's
	 * own.
	 */
	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}

	public LoaderManager getSupportLoaderManager() {
		if (supportLoaderManager == null) {
			supportLoaderManager = new LoaderManager(getLoaderManager());
		}
		return supportLoaderManager;
	}
}
