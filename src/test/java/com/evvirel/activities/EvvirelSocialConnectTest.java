/*
 * Drives the Facebook and Yahoo connect flows from the Home screen under Robolectric. Each test
 * signs in through ShopBackendRule, opens Home, and starts a connect from a button or an
 * options-menu switch. The connect screen is built from the intent Home started, and its result is
 * handed back to Home. SocialProfile.use supplies the sign-in profile, a file path or null for a
 * failed sign-in. The tests then check the backend's stored user, the menu switches and the
 * birthdays row, and the after-step resets the profile and the Facebook session.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.SocialProfile;

/**
 * Connecting Facebook and Yahoo from Home through the connect screens, the sign-in stand-ins and
 * the shop backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelSocialConnectTest {

	/**
	 * The default profile file path, relative to the working directory; the birthday test reads it
	 * directly, and it is put back after each test.
	 */
	private static final String PROFILE = "stubs/standin/social-profile.json";

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private EvvirelHomeActivity home;

	@Before
	public void signInAndOpenHome() throws Exception {
		// Sign-in happens before Home is built, so Home opens for a signed-in user.
		backend.launchAndSignIn("asha@example.com", "asha123");

		// setup runs the lifecycle through resume and visible attaches the window; idle then lets
		// queued work finish.
		home = Robolectric.buildActivity(EvvirelHomeActivity.class).setup().visible().get();
		idle();
	}

	@After
	public void stopBackend() {
		// Both the profile and the session are set through static calls, so without this reset
		// they would carry into the next test.
		SocialProfile.use(PROFILE);
		Session.setActiveSession(null);
	}

	/** Starts the screen Home asked for with its request code. */
	private <T extends Activity> T startedByHome(Class<T> screen, int requestCode) {
		// Pops the next for-result intent Home started, and checks the screen class and request
		// code before building that screen.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
		idle();
		return activity;
	}

	private void returnToHome(Activity screen) {
		// idle before the result is read lets the screen finish its work. receiveResult routes
		// through the screen's own intent to Home's onActivityResult, and the second idle lets
		// Home act on it.
		idle();
		shadowOf(home).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	private CompoundButton menuSwitch(int id) {
		// Each call opens the options menu again and reads the switch from the newest dialog.
		shadowOf(home).clickMenuItem(R.id.options);
		return (CompoundButton) ShadowDialog.getLatestDialog().findViewById(id);
	}

	private JSONObject asha() throws Exception {
		// Finds the user record by email in the backend's state, failing with an AssertionError if
		// it is not there.
		JSONArray users = backend.state().getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("email").equals("asha@example.com")) {
				return users.getJSONObject(i);
			}
		}
		throw new AssertionError("no asha");
	}

	@Test
	public void connectingFacebookUploadsTheProfileAndFriendsAndShowsItConnected() throws Exception {
		home.findViewById(R.id.login_with_FB).performClick();
		EvvirelFacebookConnectActivity fb = startedByHome(EvvirelFacebookConnectActivity.class, 7);
		returnToHome(fb);

		assertTrue(fb.isFinishing());
		// A completed Facebook connect finishes the screen with result code 8.
		assertEquals(8, shadowOf(fb).getResultCode());
		JSONObject me = asha();
		assertEquals("100004217035912", me.getString("fbid"));
		assertEquals("Asha Menon", me.getJSONObject("facebook").getString("name"));
		List<String> friends = new ArrayList<String>();
		JSONArray contacts = me.getJSONArray("contacts");
		for (int i = 0; i < contacts.length(); i++) {
			if (contacts.getJSONObject(i).getString("type").equals("fb")) {
				// Name and bday are joined by a space, so a friend with no birthday ends in a
				// trailing space, as "Meera Iyer " does.
				friends.add(contacts.getJSONObject(i).getString("name") + " " + contacts.getJSONObject(i).getString("bday"));
			}
		}
		assertEquals(Arrays.asList("Ravi Kumar 12/20/1988", "Priya Nair 01/05", "Karan Shah 07/30/1992", "Meera Iyer "), friends);
		assertTrue(menuSwitch(R.id.menu_facebook).isChecked());
	}

	@Test
	public void connectingFacebookFromTheMenuFillsTheBirthdaysWithTheFriends() throws Exception {
		// a friend whose birthday is tomorrow
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		JSONObject profile = new JSONObject(new String(Files.readAllBytes(Paths.get(PROFILE)), "UTF-8"));
		// The third friend's birthday is set to tomorrow in MM/dd/yyyy form, and the edited
		// profile is written to a temp file that SocialProfile then reads.
		profile.getJSONArray("friends").getJSONObject(2).put("birthday", new SimpleDateFormat("MM/dd/yyyy").format(tomorrow.getTime()));
		File file = File.createTempFile("profile", ".json");
		Files.write(file.toPath(), profile.toString().getBytes("UTF-8"));
		SocialProfile.use(file.getPath());

		// Connecting from the menu switch starts the same Facebook screen, with the same request
		// code 7.
		menuSwitch(R.id.menu_facebook).performClick();
		returnToHome(startedByHome(EvvirelFacebookConnectActivity.class, 7));

		List<String> names = new ArrayList<String>();
		ViewGroup birthdays = (ViewGroup) home.findViewById(R.id.birthdaysLinearLayout);
		for (int i = 0; i < birthdays.getChildCount(); i++) {
			names.add(((TextView) birthdays.getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
		}
		// names.toString() is the failure message, so a failure shows which names were listed.
		assertTrue(names.toString(), names.contains("Karan Shah"));
	}

	@Test
	public void aFailedFacebookSignInLeavesItDisconnected() throws Exception {
		// A null profile makes the Facebook sign-in fail.
		SocialProfile.use(null);
		home.findViewById(R.id.login_with_FB).performClick();
		EvvirelFacebookConnectActivity fb = startedByHome(EvvirelFacebookConnectActivity.class, 7);
		// The login screen stays for another try or the cancel link.
		assertFalse(fb.isFinishing());
		assertTrue(fb.findViewById(R.id.login_button).isShown());
		assertFalse(fb.findViewById(R.id.contactsProgressBar).isShown());

		// Cancelling finishes the screen; Home then keeps the account unconnected, with an empty
		// fbid and the switch off.
		fb.findViewById(R.id.cancelFbLogin).performClick();
		returnToHome(fb);

		assertTrue(fb.isFinishing());
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals("", asha().getString("fbid"));
		assertFalse(menuSwitch(R.id.menu_facebook).isChecked());
	}

	@Test
	public void connectingYahooMarksItConnected() throws Exception {
		menuSwitch(R.id.menu_yahoo).performClick();
		// The profile is cleared after Home starts the Yahoo screen but before its sign-in is
		// pressed; restoring it lets the second press succeed.
		SocialProfile.use(null);
		EvvirelYahooConnectActivity yahoo = startedByHome(EvvirelYahooConnectActivity.class, 10);
		// Without a profile the sign-in fails and the screen stays.
		yahoo.findViewById(R.id.yahooSignIn).performClick();
		assertFalse(yahoo.isFinishing());
		SocialProfile.use(PROFILE);
		yahoo.findViewById(R.id.yahooSignIn).performClick();
		returnToHome(yahoo);

		assertTrue(menuSwitch(R.id.menu_yahoo).isChecked());
		EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();
		// The connected networks come back as one string of single-quoted names, so the check
		// looks for 'yahoo' with its quotes.
		assertTrue(application.getEvvirelMenuManager().getConnectedNetworksAsQuotedString().contains("'yahoo'"));
	}
}
