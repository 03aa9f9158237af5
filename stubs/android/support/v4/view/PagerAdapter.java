/*
 * Stand-in for android.support.v4.view.PagerAdapter (support library v4): the adapter whose pages
 * the ViewPager stand-in shows; the members the app's adapters implement.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	/** Adds the page for the position to the container and returns its key object. */
	public abstract Object instantiateItem(ViewGroup container, int position);

	public void destroyItem(ViewGroup container, int position, Object object) {
		destroyItem((View) container, position, object);
	}

	/** The older form; an adapter overrides one of the two. */
	public void destroyItem(View container, int position, Object object) {
		throw new UnsupportedOperationException(
				"Required method destroyItem was not overridden");
	}
}
