/*
 * Tests Google sign-in started from Home's options menu. SocialProfile serves the profile JSON the
 * sign-in returns, and ShopBackendRule holds the user records and tokens the app reads and writes.
 * signInWithGoogle is the shared path: it signs in by e-mail, opens Home, switches Google on in
 * the options dialog, builds the connect screen from the intent Home started for a result, and
 * presses its sign-in button. Tests change only the profile's e-mail, through a temporary copy, to
 * reach three outcomes: a new account confirmed through a form, a known account, and a refused
 * registration. restoreProfile points SocialProfile back at the shared file after each test.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.start;
import static com.evvirel.ShopBackendRule.text;
import static com.evvirel.ShopBackendRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RadioButton;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SocialProfile;

/**
 * Signing in with Google from Home's options menu, through the Play-services stand-in and its
 * local profile, against the shop backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelGoogleConnectActivityTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	/**
	 * The path is relative to the working directory. profileWithEmail reads it directly, and
	 * restoreProfile passes it back to SocialProfile.use.
	 */
	private static final String PROFILE = "stubs/standin/social-profile.json";
	/**
	 * Mode 0 is MODE_PRIVATE. The tests read the auth token and customer name that the app stores
	 * in this file.
	 */
	private final SharedPreferences prefs = application.getSharedPreferences("ELDPrefsFile", 0);
	/**
	 * The controller is kept so that a test can drive the lifecycle again after signInWithGoogle
	 * returns.
	 */
	private ActivityController<EvvirelGoogleConnectActivity> screen;

	@After
	public void restoreProfile() {
		SocialProfile.use(PROFILE);
	}

	/** Uses the stand-in's profile with another e-mail. */
	private void profileWithEmail(String email) throws Exception {
		// The whole profile is parsed as UTF-8 JSON. Only its email field is replaced, so the
		// other fields such as the name and gender pass through unchanged.
		JSONObject profile = new JSONObject(new String(Files.readAllBytes(new File(PROFILE).toPath()), "UTF-8"));
		// Writing to a temporary copy leaves the shared profile file untouched, and deleteOnExit
		// removes the copy when the JVM exits.
		File file = File.createTempFile("profile", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), profile.put("email", email).toString().getBytes("UTF-8"));
		SocialProfile.use(file.getPath());
	}

	/** Switches Google on in Home's menu and presses the sign-in button of the screen it opens. */
	private EvvirelGoogleConnectActivity signInWithGoogle() {
		// A password session exists before Google is used. The refused-registration test expects
		// this session's customer id to survive.
		backend.signIn("asha@example.com", "asha123");
		EvvirelHomeActivity home = start(EvvirelHomeActivity.class, new Intent(application, EvvirelHomeActivity.class));
		shadowOf(home).clickMenuItem(R.id.options);
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_google).performClick();
		// The connect screen is built from the very intent Home started for a result, after its
		// request code is checked, so it receives Home's extras.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(12, started.requestCode);
		screen = Robolectric.buildActivity(EvvirelGoogleConnectActivity.class, started.intent).setup().visible();
		idle();
		EvvirelGoogleConnectActivity google = screen.get();
		google.findViewById(R.id.btn_sign_in).performClick();
		idle();
		return google;
	}

	@Test
	public void aNewGoogleUserConfirmsTheProfileAndIsConnected() throws Exception {
		EvvirelGoogleConnectActivity google = signInWithGoogle();

		// find returns the stored record object itself. Reading it again after the confirm below
		// therefore sees the phone and Google fields the app wrote.
		JSONObject menon = backend.find("users", "email", "asha.menon@example.com");
		assertEquals("Asha Menon", menon.getString("name"));
		// The backend record stores gender as "1". The form shows the women option checked, and
		// after confirming, the google block stores "Female".
		assertEquals("1", menon.getString("gender"));
		assertEquals(menon.getString("id"), application.getEldCustId());
		// The token now held in preferences maps to the new user's id in the backend's tokens
		// table, so the session has switched to the Google account.
		assertEquals(menon.getString("id"), backend.state().getJSONObject("tokens").getString(prefs.getString("eld_auth_token", "")));
		assertEquals("Asha Menon", prefs.getString("eld_cust_name", ""));
		assertEquals(menon.getString("id"), application.getEvvirelCart().getSender().getId());
		assertEquals("Asha Menon", text(google, R.id.name));
		assertEquals("asha.menon@example.com", text(google, R.id.contactEmail));
		assertTrue(((RadioButton) google.findViewById(R.id.women)).isChecked());

		// The phone is the only field the test fills in, and the confirm click sends it to the
		// backend record.
		type(google, R.id.contactPhone, "9800000042");
		google.findViewById(R.id.confirm).performClick();
		idle();

		assertEquals("9800000042", menon.getString("phone"));
		assertEquals("100004217035912", menon.getJSONObject("google").getString("id"));
		assertEquals("Female", menon.getJSONObject("google").getString("gender"));
		// The Google connect flag is on once the form is confirmed; the refused case below checks
		// that it stays off.
		assertTrue(application.getEvvirelMenuManager().getGGConnectStatus());
		assertTrue(google.isFinishing());
	}

	@Test
	public void theProfileFormKeepsWhatWasTypedWhenTheScreenComesBack() throws Exception {
		EvvirelGoogleConnectActivity google = signInWithGoogle();
		String token = application.getEldAuthToken();
		type(google, R.id.contactPhone, "9800000042");

		// Pausing, stopping, restarting and resuming the same instance, without recreating it,
		// checks that the typed phone and the session token both survive.
		screen.pause().stop();
		screen.restart().resume();
		idle();

		assertEquals("9800000042", text(google, R.id.contactPhone));
		assertEquals(token, application.getEldAuthToken());
		assertFalse(google.isFinishing());
	}

	@Test
	public void aKnownGoogleAccountSignsInAndGoesToTheGiftTypes() throws Exception {
		// This e-mail belongs to an existing backend user, so sign-in takes the known-account path
		// and skips the profile form.
		profileWithEmail("ravi@example.com");

		EvvirelGoogleConnectActivity google = signInWithGoogle();

		// The customer id switches from the password session to the known user's id, "102", and
		// the new token maps to it in the backend.
		assertEquals("102", application.getEldCustId());
		assertEquals("102", backend.state().getJSONObject("tokens").getString(application.getEldAuthToken()));
		assertEquals("Ravi Kumar", application.getEldCustName());
		// After sign-in, the backend record's google_id holds the profile e-mail.
		assertEquals("ravi@example.com", backend.find("users", "email", "ravi@example.com").getString("google_id"));
		assertEquals(EvvirelGiftTypesActivity.class.getName(), shadowOf(google).getNextStartedActivity().getComponent().getClassName());
		assertTrue(google.isFinishing());
	}

	@Test
	public void aKnownGoogleAccountWithNoNameSignsIn() throws Exception {
		profileWithEmail("ravi@example.com");
		// With the user's stored name blanked, sign-in still succeeds and the application's
		// customer name becomes the empty string.
		backend.find("users", "email", "ravi@example.com").put("name", "");

		EvvirelGoogleConnectActivity google = signInWithGoogle();

		assertEquals("102", application.getEldCustId());
		assertEquals("", application.getEldCustName());
		assertEquals(EvvirelGiftTypesActivity.class.getName(), shadowOf(google).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRefusedRegistrationKeepsTheSessionAndReportsTheFailure() throws Exception {
		// An e-mail with no domain makes registration fail. The screen shows a toast, sets result
		// code 35, finishes, and leaves the earlier session with id "101" in place.
		profileWithEmail("asha.menon");

		EvvirelGoogleConnectActivity google = signInWithGoogle();

		assertEquals("Sorry Google Login failed. Try again", ShadowToast.getTextOfLatestToast());
		assertEquals(35, shadowOf(google).getResultCode());
		assertTrue(google.isFinishing());
		assertEquals("101", application.getEldCustId());
		assertFalse(application.getEvvirelMenuManager().getGGConnectStatus());
	}
}
