package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = "com.syleza.sdk")
public class QGTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private Collector collector;
	private QG qg;

	@Before
	public void setUp() throws Exception {
		collector = Collector.start(0);
		Utility.COLLECTOR_URL = collector.url();
		// QG keeps its first caller's context for the process; each test has a new Application.
		Field instance = QG.class.getDeclaredField("qg");
		instance.setAccessible(true);
		instance.set(null, null);
		qg = QG.getInstance(context);
		// Robolectric's clock, which the SDK reads here, starts near 1970: set it to the wall clock.
		SystemClock.setCurrentTimeMillis(new Date().getTime());
	}

	@After
	public void tearDown() {
		collector.stop();
	}

	@Test
	public void onStartLogsAppLaunchedSendsGcmIdAndUserDetails() throws Exception {
		qg.onStart("app-7", "sender-7");

		JSONObject launched = await("events", "app_launched");
		long userId = Utility.getSharedPreferences(context).getLong(Utility.QG_USER_ID, -1);
		assertNotEquals(-1, userId);
		assertEquals(userId, launched.getLong("userId"));
		assertEquals("app-7", launched.getString("appId"));
		assertEquals(sha1("app-7SECRET_SALT_PLACEHOLDER"), launched.getString("appSecret"));

		JSONObject profile = await("profiles", "gcmId");
		assertEquals(GoogleCloudMessaging.getInstance(context).register("sender-7"), profile.getString("gcmId"));
		assertEquals(0, profile.getLong("qgErrCount"));
		assertEquals(userId, profile.getLong("userId"));

		// A new user id starts the SDK's service once; Robolectric hands it over here.
		Intent started = shadowOf(context).getNextStartedService();
		assertEquals("get_first_boot_data ", started.getAction());
		Robolectric.buildIntentService(GcmNotificationIntentService.class, started).create().get()
				.onHandleIntent(started);
		JSONObject details = await("user-details", "sdkVersion");
		assertEquals("1.1.4", details.getString("sdkVersion"));
		assertEquals(userId, details.getLong("userId"));

		// A later start keeps the user id and asks for no user details again.
		qg.onStart("app-7", "sender-7");
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void logEventSendsItsParameters() throws Exception {
		qg.onStart("app-7", "sender-7");
		qg.logEvent("product_viewed", new JSONObject().put("productId", 12).put("price", 499.5));

		JSONObject body = await("events", "product_viewed");
		JSONObject event = body.getJSONArray("events").getJSONObject(0);
		assertEquals(12, event.getJSONObject("parameters").getInt("productId"));
		assertEquals(499.5, event.getJSONObject("parameters").getDouble("price"), 0);
		assertEquals("app-7", body.getString("appId"));
		assertFalse(event.has("notificationId"));
	}

	@Test
	public void profileSetterSendsItsKey() throws Exception {
		qg.onStart("app-7", "sender-7");
		qg.setCity("Pune");

		JSONObject body = await("profiles", "city");
		assertEquals("Pune", body.getString("city"));
		assertEquals("app-7", body.getString("appId"));
	}

	@Test
	public void qgPushIsStoredAndAttributedWithinTheWindowOnly() throws Exception {
		qg.onStart("app-7", "sender-7");
		receive("{\"source\":\"QG\",\"notificationId\":42,\"title\":\"Gifts for Diwali\"}");
		receive("{\"source\":\"shop\",\"notificationId\":43}");

		JSONArray stored = qg.getStoredNotification();
		assertEquals(1, stored.length());
		assertEquals("Gifts for Diwali", stored.getJSONObject(0).getString("title"));
		JSONObject received = event(await("events", "notification_received"));
		assertEquals(42, received.getJSONObject("parameters").getLong("notificationId"));
		assertFalse(received.has("notificationId"));

		qg.logEvent("cart_viewed");
		assertEquals(42, event(await("events", "cart_viewed")).getLong("notificationId"));

		ShadowSystemClock.advanceBy(Duration.ofSeconds(QG.DEFAULT_ATTRIBUTION_WINDOW));
		qg.logEvent("gift_sent");
		assertFalse(event(await("events", "gift_sent")).has("notificationId"));
	}

	/** Plays GCM's part: a push message reaches the SDK's service. */
	private void receive(String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("message", message);
		Robolectric.buildIntentService(GcmNotificationIntentService.class, intent).create().get()
				.onHandleIntent(intent);
	}

	private static JSONObject event(JSONObject body) throws Exception {
		return body.getJSONArray("events").getJSONObject(0);
	}

	/** Waits for the body posted to an endpoint that names the given event or holds the given key. */
	private JSONObject await(String endpoint, String nameOrKey) throws Exception {
		for (int tries = 0; tries < 200; tries++) {
			List<String> bodies = collector.received(endpoint);
			for (String text : bodies) {
				JSONObject body = new JSONObject(text);
				if (body.has(nameOrKey) || (body.has("events")
						&& nameOrKey.equals(event(body).getString("eventName")))) {
					return body;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nothing with " + nameOrKey + " posted to " + endpoint + ": "
				+ collector.received(endpoint));
	}

	private static String sha1(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		return String.format("%040x", new BigInteger(1, digest));
	}
}
