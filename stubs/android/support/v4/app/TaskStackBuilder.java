/*
 * Stand-in for android.support.v4.app.TaskStackBuilder (support library v4): passed on to the
 * framework's TaskStackBuilder, which takes the parents the manifest names. A PendingIntent asked
 * for without a mutability flag is made immutable, as Android 12 and later require one.
 */
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {

	private final android.app.TaskStackBuilder builder;

	private TaskStackBuilder(Context context) {
		builder = android.app.TaskStackBuilder.create(context);
	}

	public static TaskStackBuilder create(Context context) {
		return new TaskStackBuilder(context);
	}

	public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
		builder.addParentStack(sourceActivityClass);
		return this;
	}

	public TaskStackBuilder addNextIntent(Intent nextIntent) {
		builder.addNextIntent(nextIntent);
		return this;
	}

	public PendingIntent getPendingIntent(int requestCode, int flags) {
		if ((flags & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE)) == 0) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return builder.getPendingIntent(requestCode, flags);
	}
}
