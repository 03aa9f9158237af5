/*
 * Stand-in for android.support.v4.app.NotificationCompat (support library v4): its Builder and
 * BigTextStyle, passed on to the framework's Notification.Builder and Notification.BigTextStyle.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setStyle(BigTextStyle style) {
			builder.setStyle(style.style);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public static class BigTextStyle {
		final Notification.BigTextStyle style = new Notification.BigTextStyle();

		public BigTextStyle setBigContentTitle(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		public BigTextStyle setSummaryText(CharSequence text) {
			style.setSummaryText(text);
			return this;
		}

		public BigTextStyle bigText(CharSequence text) {
			style.bigText(text);
			return this;
		}
	}
}
