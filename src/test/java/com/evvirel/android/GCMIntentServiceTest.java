/*
 * Sends push messages through GCMRegistrar to the app's GCMIntentService and checks the effects.
 * These are the status-bar notification and the screen it opens, the EvvirelNotification kept on
 * the application, the broadcast sent and the toast on a signed-in Home. The last test checks that
 * a signed-in Home registers the device with the app and with the backend user's device list.
 */
package com.evvirel.android;

import static com.evvirel.ShopBackendRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evvirel.ShopBackendRule;
import com.evvirel.activities.EvvirelHomeActivity;
import com.evvirel.activities.EvvirelProductListingActivity;
import com.evvirel.activities.EvvirelViewNotificationsActivity;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelNotification;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Push: the GCM stand-in registers the device and delivers messages to the app's GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	private boolean push(String type, String message) throws Exception {
		// The payload travels as a JSON string under the extra "price"; flags is itself a JSON
		// string nested inside it.
		Bundle extras = new Bundle();
		extras.putString("price", new JSONObject().put("idfortype", "5001").put("type", type).put("message", message)
				.put("date", String.valueOf(System.currentTimeMillis())).put("flags", "{\"note\":\"Loved it\"}").toString());
		return GCMRegistrar.sendMessage(application, extras);
	}

	private Notification shown() {
		// The notification is looked up by id 0, and null means none was posted.
		return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private static Intent opens(Notification notification) {
		// The content intent's saved intents form a stack, and the last one is the screen the
		// notification opens.
		List<Intent> stack = shadowOf(notification.contentIntent).getSavedIntents() == null ? null
				: java.util.Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
		return stack.get(stack.size() - 1);
	}

	@Test
	public void aPushShowsInTheStatusBarAndOpensTheNotifications() throws Exception {
		// Pushing returns true when delivered, and the shown text has the HTML tags removed.
		assertTrue(push("thankyou", "Ravi Kumar says <b>thank you</b>"));

		Notification notification = shown();
		assertEquals("Ravi Kumar says thank you", shadowOf(notification).getContentText().toString());
		assertEquals(EvvirelViewNotificationsActivity.class.getName(), opens(notification).getComponent().getClassName());
		// The pushed notification is the last one kept, and its note is parsed from the flags
		// JSON.
		EvvirelNotification kept = application.getNotifications().get(application.getNotifications().size() - 1);
		assertEquals("thankyou", kept.getType());
		assertEquals("Loved it", kept.getNote());
		List<Intent> sent = shadowOf(application).getBroadcastIntents();
		assertEquals("com.evvirel.android.GCM_MESSAGE", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void aFreeLovePushOpensItsProductsAndOneWithoutMessageOrPayloadShowsNothing() throws Exception {
		assertTrue(push("freelove", "Free love: an e-card on us"));
		Intent listing = opens(shown());
		assertEquals(EvvirelProductListingActivity.class.getName(), listing.getComponent().getClassName());
		// A freelove push opens product listing with freeLoveId set to 21.
		assertEquals(21, listing.getIntExtra("freeLoveId", 0));

		((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		int kept = application.getNotifications().size();
		// An empty message posts no notification but is still kept, adding one to the count.
		assertTrue(push("gift", ""));
		assertNull(shown());
		assertEquals(kept + 1, application.getNotifications().size());
		// A bundle with no payload is still delivered, yet nothing is kept.
		assertTrue(GCMRegistrar.sendMessage(application, new Bundle()));
		assertEquals(kept + 1, application.getNotifications().size());
	}

	@Test
	public void aPushReachesASignedInHomeOnce() throws Exception {
		backend.signIn("ravi@example.com", "ravi123");
		Robolectric.buildActivity(EvvirelHomeActivity.class).setup();
		idle();
		// The toast count is taken after Home settles, so the assertion counts only the push's
		// toast, exactly one.
		int toasts = ShadowToast.shownToastCount();

		assertTrue(push("thankyou", "Meera Iyer says thank you"));
		idle();

		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void signedInHomeRegistersTheDeviceWithTheBackend() throws Exception {
		backend.signIn("ravi@example.com", "ravi123");
		Robolectric.buildActivity(EvvirelHomeActivity.class).setup();
		idle();

		// Registration yields a non-empty id, stored on the application and as the first device of
		// backend user 102.
		String regId = GCMRegistrar.getRegistrationId(application);
		assertFalse(regId.isEmpty());
		assertEquals(regId, application.getGCMRegId());
		assertEquals(regId, backend.find("users", "id", "102").getJSONArray("devices").getString(0));
	}
}
