package com.evvirel.business;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.database.Cursor;

import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.dao.DataBaseHelper;

import standin.ShopBackend;

@RunWith(RobolectricTestRunner.class)
public class EvvirelContactsManagerTest {

	private final ShopBackend backend;

	public EvvirelContactsManagerTest() throws Exception {
		backend = ShopBackend.start(0);
		EvvirelConstants.SERVER_URL = backend.getUrl();
	}

	@After
	public void stop() {
		backend.stop();
	}

	// The setting and the stand-in joined: the app's own request reaches the backend it names,
	// and the reply replaces the stored evvirel contacts.
	@Test
	public void fetchesTheSignedInUsersEvvirelContactsIntoTheLocalDatabase() throws Exception {
		HttpPost post = new HttpPost(EvvirelConstants.SERVER_URL + "gifts/api.php");
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("method", "userGoogleRegister"),
				new BasicNameValuePair("email", "asha@example.com"))));
		JSONObject session = new JSONObject(new DefaultHttpClient().execute(post, new BasicResponseHandler()));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EvvirelApplication application = (EvvirelApplication) activity.getApplication();
		application.setEldCustId(session.getString("custId"));
		application.setEldAuthToken(session.getString("authToken"));
		DataBaseHelper db = new DataBaseHelper(activity);
		db.createDataBase();
		db.openDataBase();
		db.insertContact(new JSONObject("{\"name\":\"Gone\",\"email\":\"gone@example.com\",\"type\":\"evvirel\",\"phone\":\"\"}"));
		db.close();

		new EvvirelContactsManager(new EvvirelMenuManager(activity), activity).updateEvvirelWithContacts();

		String names = "";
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
