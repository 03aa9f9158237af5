/*
 * Opens the notifications list the way Home does when asked through its startNotifications extra,
 * then checks the rows, the empty case, the cart menu, rotation and a screen closed before its
 * fetch ends. screenFromHome empties the application's queue of started intents once it returns.
 * Each later getNextStartedActivity therefore sees only what the test itself caused.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The notifications list, opened from Home, against the shop backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EvvirelViewNotificationsActivityTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	/** Home, signed in, asked to show the notifications (as a push's screen does), and the screen it opens. */
	private EvvirelViewNotificationsActivity openFromHome() {
		// visible() attaches the window and idle() lets the fetch result reach the list before it
		// is read.
		EvvirelViewNotificationsActivity screen = screenFromHome().visible().get();
		idle();
		return screen;
	}

	/** The screen Home opens, resumed, its fetch's result not yet delivered; no other screen started. */
	private ActivityController<EvvirelViewNotificationsActivity> screenFromHome() {
		// Home may start other screens before the notifications one, so intents are drained until
		// that one appears.
		Robolectric.buildActivity(EvvirelHomeActivity.class,
				new Intent(application, EvvirelHomeActivity.class).putExtra("startNotifications", true)).setup();
		idle();
		Intent intent = shadowOf(application).getNextStartedActivity();
		while (!intent.getComponent().getClassName().equals(EvvirelViewNotificationsActivity.class.getName())) {
			intent = shadowOf(application).getNextStartedActivity();
		}
		// The controller is resumed but not made visible, leaving the fetch's result undelivered
		// for the caller to control.
		ActivityController<EvvirelViewNotificationsActivity> screen = Robolectric.buildActivity(EvvirelViewNotificationsActivity.class, intent)
				.create().start().resume();
		// Draining the queue here is what lets tests assert later that no screen, or exactly one,
		// was started.
		while (shadowOf(application).getNextStartedActivity() != null) {
			continue;
		}
		return screen;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void theListShowsEachNotificationWithItsTimeAndAThankYouNote() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		// The added note's date is the current time in milliseconds as a string, and its flags
		// hold a JSON string whose note becomes the thank-you text.
		long when = System.currentTimeMillis();
		JSONArray notes = backend.find("users", "id", "101").getJSONArray("notifications");
		notes.put(new JSONObject().put("idfortype", "5001").put("type", "thankyou").put("message", "Ravi Kumar says <b>thank you</b>")
				.put("date", String.valueOf(when)).put("flags", "{\"note\":\"Loved the roses!\"}"));
		ListView list = openFromHome().getListView();

		// The user already had two notifications, and the added one comes last at row 2.
		assertEquals(3, list.getAdapter().getCount());
		View gift = row(list, 0);
		assertEquals("Ravi Kumar sent you a gift", text(gift, R.id.notificationMessage));
		assertEquals(View.GONE, gift.findViewById(R.id.thankyoumessage).getVisibility());
		View thanks = row(list, 2);
		// The message's HTML bold tag is dropped, and the note is wrapped in spaced quotes.
		assertEquals("Ravi Kumar says thank you", text(thanks, R.id.notificationMessage));
		assertEquals(" \" Loved the roses! \" ", text(thanks, R.id.thankyoumessage));
		// The same pattern in the default locale and time zone formats the expected date, so the
		// expectation does not depend on where the test runs.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy' 'h:mm a").format(when), text(thanks, R.id.notificationDatetime));
	}

	@Test
	public void noNotificationsSaysSoAndOkCloses() {
		// This user has no notifications, so the screen shows a no-notifications alert whose OK
		// finishes it.
		backend.signIn("meera@example.com", "meera123");
		EvvirelViewNotificationsActivity screen = openFromHome();

		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.viewnotific_no_notif), shadowOf(none).getMessage().toString());
		none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theCartOpensOverTheListAndARotationKeepsIt() {
		backend.signIn("asha@example.com", "asha123");
		ActivityController<EvvirelViewNotificationsActivity> screen = screenFromHome().visible();
		idle();

		// The cart menu item opens the cart screen, and exactly one screen is started.
		shadowOf(screen.get()).clickMenuItem(R.id.cart);
		screen.pause().stop();
		assertEquals(EvvirelViewCartActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(application).getNextStartedActivity());

		screen = screenFromHome().visible();
		idle();
		// After recreate the screen neither starts another screen nor finishes, and the list still
		// has its two rows.
		screen.recreate();
		idle();
		assertNull(shadowOf(application).getNextStartedActivity());
		assertFalse(screen.get().isFinishing());
		assertEquals(2, screen.get().getListView().getAdapter().getCount());
	}

	@Test
	public void leftBeforeTheFetchEndsItShowsNoResult() {
		backend.signIn("meera@example.com", "meera123");
		ActivityController<EvvirelViewNotificationsActivity> screen = screenFromHome();
		// The latest dialog right after resume is the one shown during the fetch.
		AlertDialog fetching = ShadowAlertDialog.getLatestAlertDialog();

		// After the screen is destroyed and the fetch finishes, no newer dialog exists, so the
		// late result shows nothing.
		screen.pause().stop().destroy();
		idle();

		assertEquals(fetching, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void openedBeforeHomeItGoesThroughHomeWhichOpensItAgain() {
		// Built with no intent, the screen finishes at create and sends Home the
		// startNotifications flag; Home then opens the notifications again.
		ActivityController<EvvirelViewNotificationsActivity> first = Robolectric.buildActivity(EvvirelViewNotificationsActivity.class).create();

		assertTrue(first.get().isFinishing());
		Intent home = shadowOf(application).getNextStartedActivity();
		assertEquals(EvvirelHomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("startNotifications", false));
		Robolectric.buildActivity(EvvirelHomeActivity.class, home).setup();
		assertEquals(EvvirelViewNotificationsActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
	}
}
