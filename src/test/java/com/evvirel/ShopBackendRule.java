package com.evvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvirel.activities.EvvirelLauncherActivity;
import com.evvirel.activities.EvvirelLoginActivity;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.dao.DataBaseHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ShopBackend;

/**
 * What the tests share: the shop backend stand-in on a free port for one test, the app pointed at
 * it, requests run as they are started (idling the main looper then delivers their results),
 * sign-in through the real login screen, and the local and backend contacts to set and read.
 */
public class ShopBackendRule extends ExternalResource {

	/** Two of asha's evvirel contacts as her backend contacts hold them, and a phone contact. */
	public static final String[][] ASHAS_CONTACTS = {
			{ "ravi@example.com", "Ravi Kumar", "ravi@example.com", "evvirel", "14/2/1990", "9800000002" },
			{ "meera@example.com", "Meera Iyer", "meera@example.com", "evvirel", "3/1/1992", "9800000003" },
			{ "+91 98000 00007", "Zoya Khan", "", "phone", "", "+91 98000 00007" } };

	private ShopBackend backend;

	@Override
	protected void before() throws Throwable {
		// Port 0 takes a free port, so tests never clash with a server already on a fixed port.
		backend = ShopBackend.start(0);
		// Set per test, before any activity of the test is built.
		EvvirelConstants.SERVER_URL = backend.getUrl();
		// The background part of every AsyncTask runs inside execute on the calling thread. A
		// request has finished when execute returns; only its onPostExecute waits for the main
		// looper, which idle() runs.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@Override
	protected void after() {
		backend.stop();
	}

	public int getPort() {
		return backend.getPort();
	}

	public String getUrl() {
		return backend.getUrl();
	}

	public JSONObject state() {
		return backend.state();
	}

	private static EvvirelApplication application() {
		return (EvvirelApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs what is due on the main looper, the action bar's menu included. */
	public static void idle() {
		// Advancing the clock 100 ms also runs work posted with a short delay, not only what is
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() runs create, start and resume. visible() attaches the window so the views get
		// laid out.
		T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
		idle();
		return activity;
	}

	public static String text(Activity screen, int id) {
		// Throws if the id is absent or its view is not a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly, with no focus or key events.
	 */
	public static void type(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	/** Signs in through the login screen and forgets the screens started so far. */
	public void signIn(String email, String password) {
		EvvirelApplication application = application();
		EvvirelLoginActivity login = Robolectric.buildActivity(EvvirelLoginActivity.class,
				new Intent(application, EvvirelLoginActivity.class).putExtra("action", "login")).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		// The click sends the login request; idle() delivers its response.
		login.findViewById(R.id.login_submit).performClick();
		idle();
		// An empty token means the sign-in failed.
		assertFalse(application.getEldAuthToken().isEmpty());
		// Drains the started-activity queue, so a later nextStarted sees only screens started
		// after sign-in.
		while (shadowOf(application).getNextStartedActivity() != null) {
			continue;
		}
	}

	/** Starts the launcher, which creates the contacts database, then signs in. */
	public void launchAndSignIn(String email, String password) {
		Robolectric.buildActivity(EvvirelLauncherActivity.class).setup();
		signIn(email, password);
	}

	/** Meera, one of asha's contacts, with her address. */
	public static EvvirelContact meeraInKolkata() {
		EvvirelContact meera = new EvvirelContact("meera@example.com", "Meera Iyer", "meera@example.com", "evvirel", "3/1/1992", "9800000003",
				"Birthday");
		meera.setStreetAddress("4 Park Street");
		meera.setCity("Kolkata");
		meera.setPincode("700016");
		meera.setState("West Bengal");
		return meera;
	}

	/** The next screen started, which must be of the given class. */
	public static Intent nextStarted(Class<?> expected) {
		// Each call consumes one started intent, so successive calls move through them in order.
		Intent intent = shadowOf(application()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	public JSONObject find(String list, String key, String value) throws Exception {
		// Reads a fresh state on every call and returns the first match. Throws AssertionError,
		// never null, when nothing matches.
		JSONArray array = backend.state().getJSONArray(list);
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getString(key).equals(value)) {
				return array.getJSONObject(i);
			}
		}
		throw new AssertionError("no " + key + " " + value + " in " + list);
	}

	public JSONObject order(String id) throws Exception {
		return find("orders", "orders_id", id);
	}

	/** The newest notification the backend keeps for a user. */
	public JSONObject latestNotification(String userId) throws Exception {
		// Relies on the backend keeping a user's notifications newest first.
		return find("users", "id", userId).getJSONArray("notifications").getJSONObject(0);
	}

	/** Replaces the local contacts by these, each {id, name, email, type, bday, phone}. */
	public void storeContacts(String[]... contacts) throws Exception {
		DataBaseHelper db = new DataBaseHelper(application());
		db.openDataBase();
		// Clears every row first, so only the given contacts remain. Each array needs all six
		// entries, in this order.
		db.exec("delete from contacts");
		for (String[] c : contacts) {
			db.insertContact(new JSONObject().put("id", c[0]).put("name", c[1]).put("email", c[2]).put("type", c[3]).put("bday", c[4])
					.put("phone", c[5]));
		}
		db.close();
	}

	/** The local contacts by name, each as name|email|type|bday|phone|id. */
	public List<String> localContacts() {
		DataBaseHelper db = new DataBaseHelper(application());
		db.openDataBase();
		// Ordered by name, so the result does not depend on insert order. A null column appears as
		// "null" in its row string.
		Cursor c = db.query("select name, email, type, bday, phone, id from contacts order by name");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|"
					+ c.getString(5));
		}
		c.close();
		db.close();
		return rows;
	}

	/** The signed-in user's contacts on the backend. */
	public JSONArray serverContacts() throws Exception {
		// The user is found by the signed-in customer id. Without a sign-in no user matches and
		// find throws.
		return find("users", "id", application().getEldCustId()).getJSONArray("contacts");
	}

	public JSONObject serverContact(String email) throws Exception {
		JSONArray contacts = serverContacts();
		for (int i = 0; i < contacts.length(); i++) {
			if (contacts.getJSONObject(i).getString("email").equals(email)) {
				return contacts.getJSONObject(i);
			}
		}
		// Returns null rather than failing, so a test can assert a contact is absent.
		return null;
	}
}
