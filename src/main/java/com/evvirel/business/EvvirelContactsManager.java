package com.evvirel.business;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.dao.DataBaseHelper;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the server's evvirel contacts and replaces the locally stored evvirel rows with
 * them.
 */
public class EvvirelContactsManager {

	public static final String TAG = "EvvirelContactsManager";
	private EvvirelMenuManager menuManager = null;
	private Activity activity = null;

	public EvvirelContactsManager(EvvirelMenuManager menuManager, Activity activity){
		this.activity = activity;
		this.menuManager = menuManager;
		Log.d(TAG, "Inside EvvirelContactsManager");
	}
	public void updateEvvirelWithContacts(){

		EvvirelApplication application = (EvvirelApplication)activity.getApplication();
		String custId = application.getEldCustId();
		String custAuthToken = application.getEldAuthToken();

		//Invoke the AsyncTask with custId and auth token, return should be a boolean.
		ReadEvvirelContactsAsyncTask rlc = new ReadEvvirelContactsAsyncTask();
		rlc.execute(custId, custAuthToken, "evvirel");
	}

	//after connected...
	protected void onGotEvvirelContacts(Boolean status){
		Log.d(TAG, "UPDATE EvviRel CONTACTS STATUS:" + status);
		menuManager.evvirelContactsConnected(status);
	}


	//Reading contacts and publishing it
	private class ReadEvvirelContactsAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		@SuppressLint("NewApi")
		protected Boolean doInBackground(String... params) {

			String baseUrl = EvvirelConstants.SERVER_URL + "gifts/gifts_api.php?method=pickAllContacts&";
			String urlParameters = "";
			String requestURL = "";
			
			// Parameter order is userid, token, type, matching the three values passed to execute.
			urlParameters = baseUrl + "userid=" + params[0] + "&token=" + params[1] + "&type=" + params[2];
			requestURL = urlParameters;

			// Execute HTTP Get Request
			String response = "";
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(requestURL);
			// the token is left out of the log
			Log.d(TAG, "URL: " + baseUrl + "userid=" + params[0] + "&type=" + params[2]);
			// Create a response handler
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				// BasicResponseHandler throws for non-2xx statuses, so those land in the catch and
				// return false.
				response = client.execute(request, responseHandler);
				Log.d(TAG, "RAW RESPONSE: " + response);
				if (response == null)
					return false;
			} catch (Exception e) {
				Log.d(TAG, "COUNT NOT GET evvirelContacts: " + e.getMessage());
				e.printStackTrace();
				return false;
			}
			JSONObject jsono = null;
			try {
				jsono = new JSONObject(response);
			} catch (JSONException e) {
				Log.d(TAG, "Error parsing data " + e.toString());
				return false;
			}
			JSONArray resultsArray = new JSONArray();
			try {
				// Any status other than the string "success" counts as failure before the local
				// table is touched, so stored contacts survive a rejected request.
				if(!jsono.get("status").equals("success")){
					return false;
				}
				else{
					// An empty "results" array leaves resultsArray as the fresh empty array; the
					// delete below still runs, so an empty reply clears all stored evvirel
					// contacts.
					if(jsono.getJSONArray("results").length() != 0)
						resultsArray=jsono.getJSONArray("results");
				}
			} catch (Exception e1) {
				Log.d(TAG, "Exception getting result: " + e1.getMessage());
				return false;
			}
			DataBaseHelper myDbHelper = new DataBaseHelper(activity);

			try {
				myDbHelper.openDataBase();
				// Existing evvirel rows are wiped before the insert loop, so a failure partway
				// through leaves only the rows inserted so far.
				String sql = "delete from contacts where type = 'evvirel'";
				myDbHelper.exec(sql);
			} catch (Exception e1) {
				e1.printStackTrace();
				myDbHelper.close();
				return false;
			}

			//access contacts
			//loop through 'results' array and insert name, email, id, bday, phone, type
			try {
				int length = resultsArray.length();
				for (int i=0; i<length; i++) {
					JSONObject myContact = new JSONObject();
					JSONObject data = resultsArray.getJSONObject(i);
					// Entries without "name" or whose type is not "evvirel" are skipped; any
					// other missing field makes getString throw and ends the whole import as
					// false.
					if(data.has("name") && data.getString("type").equalsIgnoreCase("evvirel")){
						myContact.put("name", data.getString("name"));
						myContact.put("email", data.getString("email"));
						myContact.put("id",data.getString("id"));
						myContact.put("bday",data.getString("birthday"));
						myContact.put("phone",data.getString("phone"));
						myContact.put("type", data.getString("type"));
						myDbHelper.insertContact(myContact);
						// The loop bound is read once before the loop, so the objects appended
						// here are never visited by it.
						resultsArray.put(myContact);
					}
				}
				myDbHelper.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				myDbHelper.close();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on the UI thread, so the menu manager is told the result there.
			onGotEvvirelContacts(success);
		}
	}


}
