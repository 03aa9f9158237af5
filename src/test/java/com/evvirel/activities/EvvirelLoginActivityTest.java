/*
 * Drives sign-in, registration, sign-out and the menu's contacts switch through the real screens
 * under Robolectric, with ShopBackendRule holding the server data. The submit helper builds the
 * login screen, fills its fields, clicks submit and calls idle() so the request settles before
 * anything is asserted. Each test then checks the same session from three sides. On the device
 * side it reads the "ELDPrefsFile" preferences and the application's getters, and on the server
 * side the backend's JSON state, whose "tokens" object maps each issued token to a user id.
 * Home-screen tests also hand results and new intents back to Home by hand, since nothing routes
 * them automatically.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.dao.DataBaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Signing in, registering and signing out through the real screens against the shop backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelLoginActivityTest {

	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own rule and
	 * its own backend state.
	 */
	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	/**
	 * The cast is needed for the app's own session getters such as getEldAuthToken and
	 * getEvvirelCart.
	 */
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();
	/**
	 * The name must match the file the app writes the session to; with any other name every lookup
	 * below would just return its "" default. Mode 0 is Context.MODE_PRIVATE.
	 */
	private final SharedPreferences prefs = application.getSharedPreferences("ELDPrefsFile", 0);

	/**
	 * Fills the login form with up to four values and submits it, returning the screen so the test
	 * can inspect what it finished with or showed.
	 */
	private EvvirelLoginActivity submit(Intent loginIntent, Activity caller, String... fields) {
		EvvirelLoginActivity login = Robolectric.buildActivity(EvvirelLoginActivity.class, loginIntent).setup().get();
		// A caller is set only by tests that check what is handed back to the screen that asked
		// for the sign-in. Passing null leaves the login screen as if it were started plainly.
		if (caller != null) {
			shadowOf(login).setCallingActivity(caller.getComponentName());
		}
		// The varargs map onto these ids by position: two values fill email and password for a
		// sign-in, four also fill name and phone for a registration. A fifth value would overrun
		// this array.
		int[] ids = { R.id.login_email, R.id.login_password, R.id.login_name, R.id.login_phone };
		for (int i = 0; i < fields.length; i++) {
			((EditText) login.findViewById(ids[i])).setText(fields[i]);
		}
		login.findViewById(R.id.login_submit).performClick();
		// Runs after the click so callers see the outcome of the sign-in request rather than the
		// request still in flight.
		idle();
		return login;
	}

	private Intent loginIntent() {
		// The "action" extra set to "login" selects the sign-in mode. Registration adds "register"
		// on top of it.
		return new Intent(application, EvvirelLoginActivity.class).putExtra("action", "login");
	}

	/**
	 * Looks a token up in the backend's token map. getString throws JSONException when the token
	 * was never issued, which fails the test rather than returning a default.
	 */
	private String userIdOf(String token) throws Exception {
		return backend.state().getJSONObject("tokens").getString(token);
	}

	@Test
	public void signingInFromTheLauncherKeepsTheSessionAndOpensTheGiftTypesAboveHome() throws Exception {
		// The launcher's sign-in button starts the login screen for a result, so its intent is
		// taken from the started-for-result queue and the launcher is passed on as the caller.
		EvvirelLauncherActivity launcher = Robolectric.buildActivity(EvvirelLauncherActivity.class).setup().get();
		launcher.findViewById(R.id.newsignin).performClick();
		Intent loginIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;

		EvvirelLoginActivity login = submit(loginIntent, launcher, "asha@example.com", "asha123");

		assertTrue(login.isFinishing());
		// A successful sign-in from the launcher finishes with result code 2.
		assertEquals(2, shadowOf(login).getResultCode());
		// the newest start comes out first
		assertEquals(EvvirelGiftTypesActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(EvvirelHomeActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The token is read from preferences and then resolved on the server, which proves the app
		// stored the token the backend issued for user 101.
		String token = prefs.getString("eld_auth_token", "");
		assertEquals("101", userIdOf(token));
		assertEquals("101", prefs.getString("eld_cust_id", ""));
		assertEquals("Asha Rao", prefs.getString("eld_cust_name", ""));
		assertEquals("asha@example.com", prefs.getString("eld_uemail", ""));
		assertEquals("9800000001", prefs.getString("cust_phn_no", ""));
		// The in-memory session, the user object and the cart's sender must all agree with what
		// was written to preferences.
		assertEquals(token, application.getEldAuthToken());
		assertEquals("101", application.getEldCustId());
		assertEquals("Asha Rao", application.getEvvirelUser().getCustName());
		assertEquals("101", application.getEvvirelCart().getSender().getId());
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldSignsNobodyIn() throws Exception {
		// An empty password is caught on the form itself: the field gets an error.
		EvvirelLoginActivity login = submit(loginIntent(), null, "asha@example.com", "");
		assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());

		// The second attempt uses a fresh login screen with a wrong password, so this time the
		// server answers with a refusal.
		login = submit(loginIntent(), null, "asha@example.com", "wrong");

		TextView message = (TextView) login.findViewById(R.id.login_error);
		assertTrue(message.isShown());
		assertEquals("Wrong password", message.getText().toString());
		assertFalse(login.isFinishing());
		assertEquals("", prefs.getString("eld_auth_token", ""));
		assertEquals("", application.getEldCustId());
		// An empty token map shows that neither attempt created a session on the server.
		assertEquals(0, backend.state().getJSONObject("tokens").length());
	}

	@Test
	public void registeringCreatesTheAccountAndSignsIn() throws Exception {
		// The "register" extra makes the form take name and phone as well. The same Intent is
		// reused for the duplicate attempt further down.
		Intent register = loginIntent().putExtra("register", true);

		EvvirelLoginActivity login = submit(register, null, "nila@example.com", "nila123", "nila Das", "9800000009");

		assertTrue(login.isFinishing());
		assertEquals(EvvirelHomeActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		JSONArray users = backend.state().getJSONArray("users");
		// A new account is appended, so the last entry in "users" is the one just created.
		JSONObject nila = users.getJSONObject(users.length() - 1);
		assertEquals("nila@example.com", nila.getString("email"));
		assertEquals("9800000009", nila.getString("phone"));
		assertEquals(nila.getString("id"), userIdOf(prefs.getString("eld_auth_token", "")));
		// The name was typed with a lower-case first letter and is expected back capitalised.
		assertEquals("Nila Das", application.getEldCustName());

		// Registering an e-mail that a seeded account already uses is refused with a message on
		// the form.
		login = submit(register, null, "asha@example.com", "x", "Asha", "1");
		assertEquals("This e-mail is already registered", ((TextView) login.findViewById(R.id.login_error)).getText().toString());
	}

	/**
	 * Collects the titles of the category tiles Home actually shows, in layout order. Tiles that
	 * exist but are hidden are skipped.
	 */
	private List<String> categoriesShown(Activity home) {
		ViewGroup categories = (ViewGroup) home.findViewById(R.id.shopByCategoryLinearLayout);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < categories.getChildCount(); i++) {
			if (categories.getChildAt(i).getVisibility() == android.view.View.VISIBLE) {
				names.add(((TextView) categories.getChildAt(i).findViewById(R.id.product_title)).getText().toString());
			}
		}
		return names;
	}

	@Test
	public void homeSignedInShowsTheNameAndTheCategories() throws Exception {
		// visible() attaches the window, and idle() lets Home's category load finish before the
		// sign-in button is used.
		EvvirelHomeActivity home = Robolectric.buildActivity(EvvirelHomeActivity.class).setup().visible().get();
		idle();
		home.findViewById(R.id.signIn).performClick();
		ShadowActivity.IntentForResult forLogin = shadowOf(home).getNextStartedActivityForResult();

		EvvirelLoginActivity login = submit(forLogin.intent, home, "ravi@example.com", "ravi123");
		// Robolectric does not deliver the login screen's result by itself, so the code and data
		// are passed to Home as onActivityResult would receive them.
		shadowOf(home).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		idle();

		assertEquals("Welcome Ravi Kumar", ((TextView) home.findViewById(R.id.welcome)).getText().toString());
		List<String> expected = new ArrayList<String>();
		JSONArray categories = backend.state().getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			// The expected list follows the backend's category order but leaves out the "FREE
			// LOVE" category, which Home is expected not to show.
			if (!categories.getJSONObject(i).getString("categories_name").equals("FREE LOVE"))
				expected.add(categories.getJSONObject(i).getString("categories_name"));
		}
		assertEquals(expected, categoriesShown(home));
	}

	@Test
	public void signingOutFromTheMenuBringsBackAGuestHome() throws Exception {
		// Signing in before Home is built means Home starts from an already stored session.
		submit(loginIntent(), null, "meera@example.com", "meera123");
		ActivityController<EvvirelHomeActivity> controller = Robolectric.buildActivity(EvvirelHomeActivity.class).setup().visible();
		EvvirelHomeActivity home = controller.get();
		idle();
		assertEquals("Welcome Meera Iyer", ((TextView) home.findViewById(R.id.welcome)).getText().toString());

		shadowOf(home).clickMenuItem(R.id.options);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		menu.findViewById(R.id.menu_signout).performClick();
		// Sign-out goes back to Home by starting it again with action "logout". The same instance
		// receives that intent through controller.newIntent, as a running single-top activity
		// would.
		Intent back = shadowOf(home).getNextStartedActivity();
		assertEquals("logout", back.getStringExtra("action"));
		controller.newIntent(back);
		idle();

		assertFalse(menu.isShowing());
		assertEquals("Welcome Guest", ((TextView) home.findViewById(R.id.welcome)).getText().toString());
		assertTrue(home.findViewById(R.id.signIn).isShown());
		assertEquals("", prefs.getString("eld_auth_token", ""));
		assertEquals("", application.getEldAuthToken());
		// Reopening the menu after sign-out must show the sign-in entry again.
		shadowOf(home).clickMenuItem(R.id.options);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.menu_signin).isShown());
	}

	@Test
	public void theMenusEvvirelContactsSwitchLoadsThemForTheContactLists() throws Exception {
		// The launcher creates the contacts database.
		Robolectric.buildActivity(EvvirelLauncherActivity.class).setup();
		submit(loginIntent(), null, "asha@example.com", "asha123");
		EvvirelHomeActivity home = Robolectric.buildActivity(EvvirelHomeActivity.class).setup().visible().get();
		EvvirelMenuManager menuManager = application.getEvvirelMenuManager();
		// No network is connected before the switch is used, so the quoted list starts out empty.
		assertEquals("", menuManager.getConnectedNetworksAsQuotedString());

		shadowOf(home).clickMenuItem(R.id.options);
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_evvirel).performClick();
		idle();

		// The list comes back quoted and comma-separated so it can go straight into an SQL IN
		// clause, as the query below does.
		assertEquals("'evvirel'", menuManager.getConnectedNetworksAsQuotedString());
		DataBaseHelper db = new DataBaseHelper(home);
		db.openDataBase();
		Cursor c = db.query("select name from contacts where type in (" + menuManager.getConnectedNetworksAsQuotedString() + ") order by name");
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		db.close();
		// With 'evvirel' connected, only the two contacts of that type are returned, sorted by
		// name.
		assertEquals(Arrays.asList("Meera Iyer", "Ravi Kumar"), names);

		// A second tap on the same switch disconnects it again, emptying the list.
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_evvirel).performClick();
		assertEquals("", menuManager.getConnectedNetworksAsQuotedString());
	}
}
