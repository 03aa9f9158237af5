package com.syleza.sdk;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.content.Intent;

import standin.Collector;

/**
 * Example, not a test (its name keeps it out of the suite): a host app's part with the analytics
 * SDK against the stand-in collector, printing what the collector received.
 * Run: mvn -B -o test -Dtest=QGExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QGExample {

	@Test
	public void run() throws Exception {
		Collector collector = Collector.start(0);
		Utility.COLLECTOR_URL = collector.url();
		Application context = RuntimeEnvironment.getApplication();

		QG qg = QG.getInstance(context);
		qg.onStart("demo-app-id", "demo-sender-id");
		qg.logEvent("product_viewed", new JSONObject().put("productId", 12).put("price", 499.5));
		qg.setCity("Pune");

		// Android's part: run the service the SDK started to send the user details.
		Intent started = shadowOf(context).getNextStartedService();
		Robolectric.buildIntentService(GcmNotificationIntentService.class, started).create()
				.startCommand(0, 1);

		// The SDK posts in the background: wait a little for app_launched, the event, the GCM id,
		// the city and the user details.
		for (int tries = 0; tries < 200 && (collector.received("events").size() < 2
				|| collector.received("profiles").size() < 2
				|| collector.received("user-details").isEmpty()); tries++) {
			Thread.sleep(50);
		}
		for (String endpoint : new String[] { "events", "profiles", "user-details" }) {
			for (String body : collector.received(endpoint)) {
				System.out.println("collector received " + endpoint + ": " + body);
			}
		}
		collector.stop();
	}
}
