/*
 * Reads the device's visible contacts through the contacts provider on a background task, replaces
 * the stored "phone" contact rows with them, and reports the outcome to the menu manager.
 * updateEvvirelWithLocalContacts starts the task, doInBackground calls readContacts, and
 * onPostExecute hands the boolean to onGotLocalContacts on the UI thread. readContacts deletes the
 * old phone rows, then stores each contact that has a phone number and collects it in jArr. The
 * task reports true only when readContacts returns a non-empty JSON string.
 */
package com.evvirel.business;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.dao.DataBaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvvirelLocalContactsManager {

	public static final String TAG = "EvvirelLocalContactsManager";
	private EvvirelMenuManager menuManager = null;
	private Activity activity = null;

	public EvvirelLocalContactsManager(EvvirelMenuManager menuManager, Activity activity){
		this.activity = activity;
		this.menuManager = menuManager;
		Log.d(TAG, "Inside EvvirelLocalContactsManager");
	}
	public void updateEvvirelWithLocalContacts(){

		EvvirelApplication application = (EvvirelApplication)activity.getApplication();
		String custId = application.getEldCustId();
		String custAuthToken = application.getEldAuthToken();

		//Invoke the AsyncTask with custId and auth token, return should be a boolean.
		ReadLocalContactsAsyncTask rlc = new ReadLocalContactsAsyncTask();
		rlc.execute(custId, custAuthToken);
	}

	//after connected...
	protected void onGotLocalContacts(Boolean status){
		Log.d(TAG, "UPDATE LOCAL CONTACTS STATUS:" + status);
		menuManager.localContactsConnected(status);
	}


	//Reading contacts and publishing it
	private class ReadLocalContactsAsyncTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Holds every contact stored during this run; readContacts serialises it as its result.
		 */
		private JSONArray jArr = new JSONArray();

		@Override
		@SuppressLint("NewApi")
		protected Boolean doInBackground(String... params) {

			//Process params
			String custId = params[0];
			String custAuthToken = params[1];

			String contactsJSONString = readContacts();
			
			Log.i(TAG, "local contacts="+contactsJSONString);
			// An empty string means there were no visible contacts or something failed; if no
			// visible contact has a phone number, the result is still "[]" and the task reports
			// true.
			if(contactsJSONString.isEmpty())
				return false;
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			onGotLocalContacts(success);
		}

		@SuppressLint("NewApi")
		protected String readContacts()
		{
			String contactsJSONString = "";
			DataBaseHelper myDbHelper = new DataBaseHelper(activity);
			Cursor cur = null;
			try{
				ContentResolver cr = activity.getContentResolver();
				String where = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
				cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
						null, where, null, null);
				Log.i(TAG, "local phn="+cur.toString());
				// With no visible contacts, the old phone rows are kept and "" is returned.
				if (cur.getCount() > 0) {
					
					try {
						//refresh local phone contact store
						myDbHelper.openDataBase();
						// Old phone rows are deleted before the insert loop, so a failure partway
						// through leaves only the rows inserted so far.
						String sql = "delete from contacts where type = 'phone'";
						myDbHelper.exec(sql);
					} catch (Exception e1) {
						e1.printStackTrace();
						if(cur != null)
							cur.close();
						myDbHelper.close();
						return "";
					}
					
					while (cur.moveToNext()) {   
						String id = cur.getString(
								cur.getColumnIndex(ContactsContract.Contacts._ID));
						String name = cur.getString(cur.getColumnIndex(
								ContactsContract.Contacts.DISPLAY_NAME));
						// HAS_PHONE_NUMBER is read as a string and parsed; contacts without a
						// number are skipped and not stored.
						if (Integer.parseInt(cur.getString(cur.getColumnIndex(
								ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
							JSONObject jObj  = new JSONObject();
							jObj.put("name", name);
							Cursor pCur = cr.query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
									null, 
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
									new String[]{id}, null);
							// Only the first number is used, because of the break; it also becomes
							// the row's id, so two contacts sharing a number get the same id.
							while (pCur.moveToNext()) {
								String thisNumber = pCur.getString(pCur.getColumnIndex(
										ContactsContract.CommonDataKinds.Phone.NUMBER));
								jObj.put("phone", thisNumber);
								jObj.put("id", thisNumber);
								break;
							}
							pCur.close();

							Cursor emailCur = cr.query( 
									ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
									null,
									ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
									new String[]{id}, null);
							String thisEmail = "";
							while (emailCur.moveToNext()) { 
								thisEmail = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
								jObj.put("email", thisEmail);
								break;
							}
							emailCur.close();
							// A contact without an email is stored with an empty one, and bday is
							// always empty for phone contacts.
							if(thisEmail.isEmpty()){
								jObj.put("email", "");
							}
							jObj.put("bday", "");
							jObj.put("type", "phone");
							myDbHelper.insertContact(jObj);
							jArr.put(jObj);
						}
					}
					cur.close();
					myDbHelper.close();
					contactsJSONString=jArr.toString();
				}
			}
			catch(Exception e){
				// Any failure closes the cursor and the database and returns "", so the task
				// reports false.
				e.printStackTrace();
				if(cur != null)
					cur.close();
				myDbHelper.close();
				return "";
			}

			return contactsJSONString;
		}
	}

}
