/*
 * Checks that EvvirelContactsManager, with the user signed in through ShopBackendRule, fetches
 * that user's evvirel contacts from the backend. It writes them into the local contacts table and
 * drops the evvirel rows stored before.
 */
package com.evvirel.business;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.database.Cursor;

import com.evvirel.ShopBackendRule;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.dao.DataBaseHelper;

@RunWith(RobolectricTestRunner.class)
public class EvvirelContactsManagerTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();

	// The setting and the stand-in joined: the app's own request reaches the backend it names,
	// and the reply replaces the stored evvirel contacts.
	@Test
	public void fetchesTheSignedInUsersEvvirelContactsIntoTheLocalDatabase() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DataBaseHelper db = new DataBaseHelper(activity);
		db.createDataBase();
		db.openDataBase();
		// A stored evvirel row that the backend does not return; the expected result has no trace
		// of it.
		db.insertContact(new JSONObject("{\"name\":\"Gone\",\"email\":\"gone@example.com\",\"type\":\"evvirel\",\"phone\":\"\"}"));
		db.close();

		// The result of the update is awaited by the loop below rather than asserted at once.
		new EvvirelContactsManager(new EvvirelMenuManager(activity), activity).updateEvvirelWithContacts();

		String names = "";
		// The loop runs up to 200 rounds of 25 ms, about five seconds. Each round idles the main
		// looper so posted work runs, then reopens the database and rereads the evvirel rows in
		// name order. It stops once the last expected name is present.
		for (int i = 0; i < 200 && !names.contains("Meera"); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
			db.openDataBase();
			Cursor c = db.query("select name, email from contacts where type = 'evvirel' order by name");
			names = "";
			while (c.moveToNext()) {
				names += c.getString(0) + "<" + c.getString(1) + ">;";
			}
			c.close();
			db.close();
		}
		assertEquals("Meera Iyer<meera@example.com>;Ravi Kumar<ravi@example.com>;", names);
	}
}
