/*
 * Stand-in for android.support.v4.content.Loader (support library v4): the framework's Loader
 * under the support name, so the support LoaderManager can run it.
 */
package android.support.v4.content;

import android.content.Context;

public class Loader<D> extends android.content.Loader<D> {

	public Loader(Context context) {
		super(context);
	}
}
