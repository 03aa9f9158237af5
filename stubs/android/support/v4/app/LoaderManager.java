/*
 * Stand-in for android.support.v4.app.LoaderManager (support library v4): initLoader and the
 * LoaderCallbacks, run by the framework's LoaderManager of the activity, which starts the loader
 * with the activity and hands its results to the callbacks.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

public class LoaderManager {

	public interface LoaderCallbacks<D> {
		Loader<D> onCreateLoader(int id, Bundle args);

		void onLoadFinished(Loader<D> loader, D data);

		void onLoaderReset(Loader<D> loader);
	}

	private final android.app.LoaderManager manager;

	public LoaderManager(android.app.LoaderManager manager) {
		this.manager = manager;
	}

	public <D> Loader<D> initLoader(int id, Bundle args,
			final LoaderCallbacks<D> callback) {
		return (Loader<D>) manager.initLoader(id, args,
				new android.app.LoaderManager.LoaderCallbacks<D>() {

					@Override
					public android.content.Loader<D> onCreateLoader(int id,
							Bundle args) {
						return callback.onCreateLoader(id, args);
					}

					@Override
					public void onLoadFinished(android.content.Loader<D> loader,
							D data) {
						callback.onLoadFinished((Loader<D>) loader, data);
					}

					@Override
					public void onLoaderReset(android.content.Loader<D> loader) {
						callback.onLoaderReset((Loader<D>) loader);
					}
				});
	}
}
