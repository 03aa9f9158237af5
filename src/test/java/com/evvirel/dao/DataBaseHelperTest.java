/*
 * Checks that DataBaseHelper copies its shipped database to the app's database path named evvirel
 * and that insertContact stores a contact row from JSON. It also checks that createDataBase leaves
 * an existing file in place, so earlier rows survive.
 */
package com.evvirel.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.Cursor;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void copiesTheShippedDatabaseAndStoresContacts() throws Exception {
		DataBaseHelper helper = new DataBaseHelper(context);
		helper.createDataBase();
		assertTrue(context.getDatabasePath("evvirel").exists());
		helper.openDataBase();

		helper.insertContact(new JSONObject("{\"name\":\"Asha\",\"email\":\"asha@example.com\",\"type\":\"phone\",\"phone\":\"98450\"}"));
		// This contact has no email and is not stored, so only one row follows.
		helper.insertContact(new JSONObject("{\"name\":\"No Mail\",\"type\":\"phone\",\"phone\":\"1\"}"));
		Cursor c = helper.query("select id, name, email, type, bday, phone from contacts");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Fields absent from the JSON, such as id and bday, are stored as empty strings.
		assertEquals("", c.getString(0));
		assertEquals("Asha", c.getString(1));
		assertEquals("", c.getString(4));
		assertEquals("98450", c.getString(5));
		c.close();
		helper.close();
	}

	@Test
	public void neverReplacesAnExistingFile() throws Exception {
		DataBaseHelper first = new DataBaseHelper(context);
		first.createDataBase();
		first.openDataBase();
		first.insertUser("u1", "Pune");
		first.close();

		// A second createDataBase on the existing file must not copy over it, or the row just
		// inserted would be gone.
		new DataBaseHelper(context).createDataBase();
		DataBaseHelper helper = new DataBaseHelper(context);
		helper.openDataBase();
		Cursor c = helper.query("select homecity from users");
		assertTrue(c.moveToFirst());
		assertEquals("Pune", c.getString(0));
		// Exactly one user row is present, the one inserted above.
		assertFalse(c.moveToNext());
		c.close();
		helper.close();
	}
}
