package com.evvirel.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.dao.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ShopBackend;

/**
 * For the contact screens' tests: the shop backend stand-in, a user signed in from the launcher's
 * login screen, and the local contacts table and the user's backend contacts to set and read.
 * Requests run as they are started; idling the main looper then delivers their results.
 */
public class ContactsSession {

	/** Two of asha's evvirel contacts as her backend contacts hold them, and a phone contact. */
	public static final String[][] ASHAS_CONTACTS = {
			{ "ravi@example.com", "Ravi Kumar", "ravi@example.com", "evvirel", "14/2/1990", "9800000002" },
			{ "meera@example.com", "Meera Iyer", "meera@example.com", "evvirel", "3/1/1992", "9800000003" },
			{ "+91 98000 00007", "Zoya Khan", "", "phone", "", "+91 98000 00007" } };

	public final ShopBackend backend;
	public final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	public ContactsSession(String email, String password) throws Exception {
		backend = ShopBackend.start(0);
		EvvirelConstants.SERVER_URL = backend.getUrl();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		// The launcher creates the contacts database.
		Robolectric.buildActivity(EvvirelLauncherActivity.class).setup();
		EvvirelLoginActivity login = Robolectric.buildActivity(EvvirelLoginActivity.class,
				new Intent(application, EvvirelLoginActivity.class).putExtra("action", "login")).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
		idle();
		while (shadowOf(application).getNextStartedActivity() != null) {
			// only the screens a test starts count
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Replaces the local contacts by these, each {id, name, email, type, bday, phone}. */
	public void storeContacts(String[]... contacts) throws Exception {
		DataBaseHelper db = new DataBaseHelper(application);
		db.openDataBase();
		db.exec("delete from contacts");
		for (String[] c : contacts) {
			db.insertContact(new JSONObject().put("id", c[0]).put("name", c[1]).put("email", c[2]).put("type", c[3]).put("bday", c[4])
					.put("phone", c[5]));
		}
		db.close();
	}

	/** The local contacts by name, each as name|email|type|bday|phone|id. */
	public List<String> localContacts() {
		DataBaseHelper db = new DataBaseHelper(application);
		db.openDataBase();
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
		JSONArray users = backend.state().getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("id").equals(application.getEldCustId())) {
				return users.getJSONObject(i).getJSONArray("contacts");
			}
		}
		return null;
	}

	public JSONObject serverContact(String email) throws Exception {
		JSONArray contacts = serverContacts();
		for (int i = 0; i < contacts.length(); i++) {
			if (contacts.getJSONObject(i).getString("email").equals(email)) {
				return contacts.getJSONObject(i);
			}
		}
		return null;
	}

	public void stop() {
		backend.stop();
	}
}
